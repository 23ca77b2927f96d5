/*
 * Checked error; contract 42 gives the message "Contract 42 is not archived".
 */
package com.calvitra.nextgen.exception;

public class ContractNotArchivedException extends Exception {
    public ContractNotArchivedException(final int contractId) {
        super("Contract " + contractId + " is not archived");
    }
}
