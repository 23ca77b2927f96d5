/*
 * Checked exception with only a message; callers must declare or catch it.
 */
package com.calvitra.rag.exception;

public class RagApiGetEndpointException extends Exception {
    public RagApiGetEndpointException(final String message) {
        super(message);
    }
}
