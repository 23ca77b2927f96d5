/*
 * Checked error; opportunity 5 gives the message "Opportunity 5 is already archived".
 */
package com.calvitra.nextgen.exception;

public class OpportunityAlreadyArchivedException extends Exception {
    public OpportunityAlreadyArchivedException(final int opportunityId) {
        super("Opportunity " + opportunityId + " is already archived");
    }
}
