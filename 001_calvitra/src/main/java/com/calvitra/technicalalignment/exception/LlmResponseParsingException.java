/*
 * Unchecked and message-only, so no underlying cause is kept and the message must carry the
 * detail.
 */
package com.calvitra.technicalalignment.exception;

/** An LLM reply could not be read as the JSON the caller expects, even after repair. */
public class LlmResponseParsingException extends RuntimeException {

    public LlmResponseParsingException(String message) {
        super(message);
    }
}
