/*
 * Unchecked wrapper keeping the message and the original exception as its cause, so callers can
 * unwrap it.
 */
package com.calvitra.collection.exception;

/** Carries a connector's checked ApiRequestException out of a token-backed call. */
public class ApiRequestRuntimeException extends RuntimeException {

    public ApiRequestRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
