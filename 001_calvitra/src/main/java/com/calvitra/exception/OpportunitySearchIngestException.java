/*
 * Unchecked exception wrapping an underlying cause, optionally with a message, so callers need not
 * declare it.
 */
package com.calvitra.exception;

public class OpportunitySearchIngestException extends RuntimeException {
    public OpportunitySearchIngestException(String message, Throwable cause) {
        super(message, cause);
    }

    public OpportunitySearchIngestException(Throwable cause) {
        super(cause);
    }
}
