/*
 * Checked error carrying only the message the thrower supplies.
 */
package com.calvitra.nextgen.exception;

public class ProposalAlreadyExistsException extends Exception {
    public ProposalAlreadyExistsException(final String message) {
        super(message);
    }
}
