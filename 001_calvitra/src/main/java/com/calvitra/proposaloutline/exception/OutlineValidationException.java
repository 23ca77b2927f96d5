package com.calvitra.proposaloutline.exception;

/**
 * Validation failure on an outline input.
 *
 * <p>Kept distinct from {@link com.calvitra.proposaloutline.exception.OutlineContentException},
 * which carries a structured {@link OutlineErrorCode}.</p>
 */
public class OutlineValidationException extends RuntimeException {

    /**
     * Carries free-text messages only, with no OutlineErrorCode attached.
     */
    public OutlineValidationException(String message) {
        super(message);
    }

    public OutlineValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
