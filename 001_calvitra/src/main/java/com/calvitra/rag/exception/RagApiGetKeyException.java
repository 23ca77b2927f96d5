/*
 * Checked exception with only a message; callers must declare or catch it.
 */
package com.calvitra.rag.exception;

public class RagApiGetKeyException extends Exception {
    public RagApiGetKeyException(final String message) {
        super(message);
    }
}
