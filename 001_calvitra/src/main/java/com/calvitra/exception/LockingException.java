/*
 * Checked, unlike the generic request exceptions, but @ResponseStatus still maps it to 423 Locked
 * when it leaves a handler.
 */
package com.calvitra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** Refusal to lock or unlock a setting that another user holds. */
@ResponseStatus(HttpStatus.LOCKED)
public class LockingException extends Exception {
    public LockingException(final String message) {
        super(message);
    }
}
