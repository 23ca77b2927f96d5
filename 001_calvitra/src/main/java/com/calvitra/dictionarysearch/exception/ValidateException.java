/*
 * Checked exception carrying only a message, so callers must catch or declare a failed input
 * check.
 */
package com.calvitra.dictionarysearch.exception;

/** A request whose input fails a check; the message says which. */
public class ValidateException extends Exception {

    public ValidateException(final String message) {
        super(message);
    }
}
