/*
 * A checked exception for refused add-in sign-in; when a Spring MVC handler lets it escape, the
 * response status is 401.
 */
package com.calvitra.addinauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** Refused add-in sign-in or token renewal. */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class AddinAuthException extends Exception {
    public AddinAuthException(final String message) {
        super(message);
    }
}
