/*
 * Unchecked, so it passes through callers without throws clauses; the two-argument form keeps the
 * underlying failure as the cause, and PromptLengthGuardAdvisor uses the message-only form.
 */
package com.calvitra.technicalalignment.exception;

/** An LLM call of the technical-alignment pipeline failed or gave an unusable reply. */
public class LlmProcessingException extends RuntimeException {

    public LlmProcessingException(String message) {
        super(message);
    }

    public LlmProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
