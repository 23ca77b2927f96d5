/*
 * A checked exception, so each method that can throw it must declare or catch it.
 */
package com.calvitra.proposaloutline.exception;

/** The outline is not locked by the user who tries to change it. */
public class ProposalOutlineLockedException extends Exception {

    public ProposalOutlineLockedException(String message) {
        super(message);
    }
}
