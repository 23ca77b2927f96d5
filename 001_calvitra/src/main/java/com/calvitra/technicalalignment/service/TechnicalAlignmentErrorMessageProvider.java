/*
 * Turns a technical-alignment error code into one fixed sentence for the user. Six codes have
 * their own text, and every other code reuses the enum's default message followed by a support
 * hint.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;

/** Texts shown to users for the technical-alignment error codes. */
public final class TechnicalAlignmentErrorMessageProvider {

    private TechnicalAlignmentErrorMessageProvider() {
    }

    public static String getUserFriendlyMessage(TechnicalAlignmentErrorCode errorCode) {
        // Switching on a null code throws a NullPointerException, so callers must pass a code.
        return switch (errorCode) {
            case TERM_EXTRACTION_FAILED ->
                    "No technical terms could be extracted from the documents. Check that the documents contain text and try again.";
            case SYNONYM_GENERATION_FAILED -> "Synonyms could not be generated for the extracted terms. Please try again.";
            case LLM_SERVICE_ERROR -> "The AI service is temporarily unavailable. Please try again later.";
            case PROCESSING_TIMEOUT -> "The analysis took too long and was stopped. Please start it again.";
            case ANALYSIS_IN_PROGRESS -> "An analysis is already running for this item. Please wait for it to finish.";
            case DATABASE_ERROR -> "The analysis results could not be saved. Please try again.";
            // Every constant not listed above ends here; a default message "X" becomes "X. Please
            // try again or contact support."
            default -> errorCode.getDefaultMessage() + ". Please try again or contact support.";
        };
    }
}
