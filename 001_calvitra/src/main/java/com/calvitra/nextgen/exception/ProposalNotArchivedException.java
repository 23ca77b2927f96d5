/*
 * Checked error; proposal 9 gives the message "Proposal 9 is not archived".
 */
package com.calvitra.nextgen.exception;

public class ProposalNotArchivedException extends Exception {
    public ProposalNotArchivedException(final int proposalId) {
        super("Proposal " + proposalId + " is not archived");
    }
}
