/*
 * Checked error carrying only the message the thrower supplies.
 */
package com.calvitra.nextgen.exception;

public class ProposalNotFoundException extends Exception {
    public ProposalNotFoundException(final String message) {
        super(message);
    }
}
