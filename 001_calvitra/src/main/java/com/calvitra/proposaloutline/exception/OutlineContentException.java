package com.calvitra.proposaloutline.exception;

/**
 * Exception raised when outline generation cannot proceed.
 * Carries a structured {@link OutlineErrorCode} whose user message becomes the exception message.
 */
public class OutlineContentException extends RuntimeException {

    private final OutlineErrorCode errorCode;

    public OutlineContentException(OutlineErrorCode errorCode) {
        // A null errorCode throws NullPointerException here, so every instance carries a code.
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
    }

    public OutlineContentException(OutlineErrorCode errorCode, Throwable cause) {
        super(errorCode.getUserMessage(), cause);
        this.errorCode = errorCode;
    }

    /**
     * Callers can branch on the code rather than parsing the message.
     */
    public OutlineErrorCode getErrorCode() {
        return errorCode;
    }

}
