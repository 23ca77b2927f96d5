package com.calvitra.nextgen.exception;

public class ProposalStagesException extends Exception {
    public ProposalStagesException(final String message) {
        super(message);
    }
}
