/*
 * Unchecked, so no throws clause is needed; if no handler catches it, @ResponseStatus makes the
 * response a 400.
 */
package com.calvitra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** A request the program refuses as malformed (HTTP 400). */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class GenericBadRequestException extends RuntimeException {

    public GenericBadRequestException(final String message) {
        super(message);
    }
}
