/*
 * Checked exception carrying only a message about an unsupported annotated document.
 */
package com.calvitra.nextgen.exception;

public class AnnotatedDocNotSupportedException extends Exception {
    public AnnotatedDocNotSupportedException(final String message) {
        super(message);
    }
}
