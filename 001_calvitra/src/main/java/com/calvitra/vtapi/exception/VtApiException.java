/*
 * Checked, so callers of VtApiService.scanDocument must handle scan failures; the cause keeps the
 * underlying IO or interrupt exception.
 */
package com.calvitra.vtapi.exception;

/** A document scan that could not be done or answered with an error. */
public class VtApiException extends Exception {

    public VtApiException(final String message) {
        super(message);
    }

    public VtApiException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
