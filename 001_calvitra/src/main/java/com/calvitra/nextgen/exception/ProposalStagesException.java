package com.calvitra.nextgen.exception;

/** A refused change to a workspace's proposal stages. */
public class ProposalStagesException extends Exception {
    public ProposalStagesException(final String message) {
        super(message);
    }
}
