/*
 * Checked error; contract 42 gives the message "Contract 42 is already archived".
 */
package com.calvitra.nextgen.exception;

public class ContractAlreadyArchivedException extends Exception {
    public ContractAlreadyArchivedException(final int contractId) {
        super("Contract " + contractId + " is already archived");
    }
}
