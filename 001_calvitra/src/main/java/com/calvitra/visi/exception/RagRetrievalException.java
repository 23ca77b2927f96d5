/*
 * Unchecked, so it passes through callers undeclared; message and cause are stored as given.
 */
package com.calvitra.visi.exception;

/** A search of the RAG service failed; the cause says how. */
public class RagRetrievalException extends RuntimeException {
    public RagRetrievalException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
