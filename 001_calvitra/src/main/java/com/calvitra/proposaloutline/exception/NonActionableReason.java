/*
 * Maps a failure message to a reason that retrying cannot fix by matching a text fragment, and
 * takes its user-facing text from the linked error code.
 */
package com.calvitra.proposaloutline.exception;

import java.util.Arrays;
import java.util.Optional;

/**
 * Generation failures caused by the chosen documents themselves, which retrying cannot fix: the
 * outline is deleted and the user is told to pick other documents.
 */
public enum NonActionableReason {

    NO_CLASSIFIABLE_CONTENT("No content was classified from documents", OutlineErrorCode.NO_CLASSIFIABLE_CONTENT);

    private final String messageFragment;
    private final OutlineErrorCode errorCode;

    NonActionableReason(String messageFragment, OutlineErrorCode errorCode) {
        this.messageFragment = messageFragment;
        this.errorCode = errorCode;
    }

    /**
     * Returns the first constant whose fragment appears anywhere in the message, so a prefixed
     * message such as "Generation failed: No content was classified from documents" still yields
     * NO_CLASSIFIABLE_CONTENT; a null message or no match gives empty.
     */
    public static Optional<NonActionableReason> fromMessage(String message) {
        if (message == null) {
            return Optional.empty();
        }
        return Arrays.stream(values()).filter(r -> message.contains(r.messageFragment)).findFirst();
    }

    public String getUserMessage() {
        return errorCode.getUserMessage();
    }
}
