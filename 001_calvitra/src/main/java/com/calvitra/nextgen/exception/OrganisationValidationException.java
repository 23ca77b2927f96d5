/*
 * Unchecked, message-only error, so callers need not declare or catch it.
 */
package com.calvitra.nextgen.exception;

public class OrganisationValidationException extends RuntimeException {
    public OrganisationValidationException(final String message) {
        super(message);
    }
}
