/*
 * Checked error; opportunity 5 gives the message "Opportunity 5 is not archived".
 */
package com.calvitra.nextgen.exception;

public class OpportunityNotArchivedException extends Exception {
    public OpportunityNotArchivedException(final int opportunityId) {
        super("Opportunity " + opportunityId + " is not archived");
    }
}
