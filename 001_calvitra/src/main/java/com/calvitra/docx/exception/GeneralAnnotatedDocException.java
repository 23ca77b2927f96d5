/*
 * Checked exception that always wraps an underlying cause along with its message.
 */
package com.calvitra.docx.exception;

public class GeneralAnnotatedDocException extends Exception {
    public GeneralAnnotatedDocException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
