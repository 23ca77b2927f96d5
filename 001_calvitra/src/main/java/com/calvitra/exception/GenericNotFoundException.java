/*
 * Unchecked; if it is not caught it becomes a 404 through @ResponseStatus, and controllers with
 * their own handler can answer its message instead.
 */
package com.calvitra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** Something the request names does not exist (HTTP 404). */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class GenericNotFoundException extends RuntimeException {

    public GenericNotFoundException(final String message) {
        super(message);
    }
}
