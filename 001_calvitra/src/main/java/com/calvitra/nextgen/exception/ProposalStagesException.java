/*
 * Checked error; @ResponseStatus makes Spring MVC answer 400 when one escapes a handler and
 * nothing else handles it.
 */
package com.calvitra.nextgen.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** A refused change to a workspace's proposal stages. */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ProposalStagesException extends Exception {
    public ProposalStagesException(final String message) {
        super(message);
    }
}
