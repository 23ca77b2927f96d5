/*
 * Checked opportunity error with two constructors; the second keeps the underlying cause for stack
 * traces.
 */
package com.calvitra.nextgen.exception;

public class OpportunityException extends Exception {
    public OpportunityException(final String message) {
        super(message);
    }

    public OpportunityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
