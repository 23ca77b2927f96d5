package com.calvitra.proposaloutline.exception;

/**
 * Structured error codes for outline generation failures.
 * Each code carries a user-facing message.
 */
public enum OutlineErrorCode {

    /**
     * Each constant's code string equals its constant name.
     */
    OUTLINE_EXISTS(
        "OUTLINE_EXISTS",
        "An outline already exists for this proposal. Use 'Regenerate' to create a new one."
    ),
    GENERATION_IN_PROGRESS(
        "GENERATION_IN_PROGRESS",
        "Outline generation is already in progress. Please wait for it to complete."
    ),

    /**
     * The selected documents had insufficient text content.
     * The user should select documents with more textual content.
     */
    NO_CLASSIFIABLE_CONTENT(
        "NO_CLASSIFIABLE_CONTENT",
        "The selected documents don't contain enough text content to generate an outline. "
        + "Please select documents with more textual content."
    ),

    /**
     * Some selected documents are no longer available.
     * The user should refresh and try again.
     */
    INVALID_DOCUMENTS(
        "INVALID_DOCUMENTS",
        "Some selected documents are no longer available. Please refresh and try again."
    ),

    /**
     * Still a valid constant; the owner-neutral wording lives in OWNER_NOT_FOUND.
     */
    @Deprecated
    PROPOSAL_NOT_FOUND(
        "PROPOSAL_NOT_FOUND",
        "The proposal was not found or you don't have access to it."
    ),

    OWNER_NOT_FOUND(
        "OWNER_NOT_FOUND",
        "The owner was not found or you don't have access to it."
    ),
    /**
     * This semicolon ends the constant list before the fields and constructor.
     */
    ;

    private final String code;

    private final String userMessage;

    OutlineErrorCode(String code, String userMessage) {
        this.code = code;
        this.userMessage = userMessage;
    }

    /**
     * Returns the stable identifier; for every constant here it matches name().
     */
    public String getCode() {
        return code;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
