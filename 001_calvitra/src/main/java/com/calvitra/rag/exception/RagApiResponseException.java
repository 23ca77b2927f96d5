/*
 * Checked exception that keeps the HTTP status code beside the message, exposed through the
 * generated getStatusCode.
 */
package com.calvitra.rag.exception;

import lombok.Getter;

/** The RAG service answered with a status other than 2xx. */
@Getter
public class RagApiResponseException extends Exception {
    private final int statusCode;

    public RagApiResponseException(final int statusCode, final String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
