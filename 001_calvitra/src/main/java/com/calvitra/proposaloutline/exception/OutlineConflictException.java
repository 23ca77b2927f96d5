/*
 * Unchecked exception whose message is the error code's user text, with the code itself kept for
 * getErrorCode.
 */
package com.calvitra.proposaloutline.exception;

/** An outline exists or is being generated for the owner, so the request cannot proceed. */
public class OutlineConflictException extends RuntimeException {

    private final OutlineErrorCode errorCode;

    public OutlineConflictException(OutlineErrorCode errorCode) {
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
    }

    public OutlineErrorCode getErrorCode() {
        return errorCode;
    }
}
