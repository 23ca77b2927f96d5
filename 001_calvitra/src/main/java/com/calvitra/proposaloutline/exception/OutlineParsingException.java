/*
 * Unchecked exception with a message and, optionally, the underlying cause, which stays attached
 * to its stack trace.
 */
package com.calvitra.proposaloutline.exception;

public class OutlineParsingException extends RuntimeException {

    public OutlineParsingException(String message) {
        super(message);
    }

    public OutlineParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
