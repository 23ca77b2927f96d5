/*
 * Unchecked error that carries an HTTP status beside its message; a handler can read the status
 * through the Lombok getter and answer with it.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/** A request on an opportunity's (or proposal's) data that failed with the given HTTP status. */
@Getter
public class OpportunityApiException extends RuntimeException {
    private final HttpStatus status;

    public OpportunityApiException(final String message, final HttpStatus status) {
        super(message);
        this.status = status;
    }
}
