/*
 * A checked exception that keeps the cause of a failed JSON build for the caller to handle.
 */
package com.calvitra.exception;

/** A JSON answer could not be built. */
public class JsonBuilderException extends Exception {

    public JsonBuilderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
