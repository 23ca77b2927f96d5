/*
 * Checked, and not a subclass of DictionaryException, so a catch of that type does not catch this
 * one.
 */
package com.calvitra.exception.dictionary;

/** A dictionary that does not exist (any more) in the workspace. */
public class DictionaryNotFoundException extends Exception {
    public DictionaryNotFoundException(final String message) {
        super(message);
    }
}
