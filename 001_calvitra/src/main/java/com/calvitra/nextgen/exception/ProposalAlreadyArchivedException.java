/*
 * Checked error; proposal 9 gives the message "Proposal 9 is already archived".
 */
package com.calvitra.nextgen.exception;

public class ProposalAlreadyArchivedException extends Exception {
    public ProposalAlreadyArchivedException(final int proposalId) {
        super("Proposal " + proposalId + " is already archived");
    }
}
