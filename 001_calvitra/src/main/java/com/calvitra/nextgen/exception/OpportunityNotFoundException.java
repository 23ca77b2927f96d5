/*
 * Checked error carrying only the message the thrower supplies.
 */
package com.calvitra.nextgen.exception;

public class OpportunityNotFoundException extends Exception {
    public OpportunityNotFoundException(final String message) {
        super(message);
    }
}
