/*
 * DocumentException subtype carrying only a message; catching the base covers it.
 */
package com.calvitra.nextgen.exception;

public class DocumentStreamingException extends DocumentException {
    public DocumentStreamingException(final String message) {
        super(message);
    }
}
