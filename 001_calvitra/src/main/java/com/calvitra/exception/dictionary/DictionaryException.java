/*
 * A checked exception that carries only a message; there is no constructor taking a cause.
 */
package com.calvitra.exception.dictionary;

public class DictionaryException extends Exception {
    public DictionaryException(final String message) {
        super(message);
    }
}
