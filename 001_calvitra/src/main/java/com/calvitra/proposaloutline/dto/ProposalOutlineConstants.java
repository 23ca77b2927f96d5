package com.calvitra.proposaloutline.dto;

/**
 * Constants for proposal outline generation.
 */
public final class ProposalOutlineConstants {

    private ProposalOutlineConstants() {
        // Throwing here, not just keeping the constructor private, also stops creation through
        // reflection.
        throw new UnsupportedOperationException("Constants class cannot be instantiated");
    }

    /**
     * Version of the prompt generation algorithm.
     * Format: MAJOR.MINOR.PATCH
     */
    public static final String OUTLINE_PROMPT_VERSION = "1.1.0";

    // Batch processing
    public static final int CLASSIFICATION_BATCH_SIZE = 300;

    // Token estimation
    public static final int MAX_TOKENS_PER_SECTION = 24000;
    public static final int MAX_TOKENS_OUTLINE_GENERATION = 64000;
    /**
     * Gives a rough token count from text length, e.g. 24000 tokens × 4 ≈ 96000 characters per
     * section.
     */
    public static final int ESTIMATED_CHARS_PER_TOKEN = 4;

    // Recursive generation (outline alignment)
    public static final int MAX_RECURSIVE_DEPTH = 10;

    // Database limits
    public static final int MAX_TITLE_LENGTH = 500;
    public static final int MAX_PAGE_LIMIT_LENGTH = 200;

    // LLM fallback for heading detection
    public static final int LLM_FALLBACK_BATCH_SIZE = 300;

    // Streaming classification
    public static final int COMPACT_CLASSIFICATION_MAX_TOKENS = 10000;
    /**
     * At 4 characters per token, one truncated paragraph costs about 1250 tokens.
     */
    public static final int COMPACT_CLASSIFICATION_PARAGRAPH_TRUNCATION_CHARS = 5000;

    // Large document handling (1000+ paragraphs)
    public static final int LARGE_DOCUMENT_PARAGRAPH_THRESHOLD = 1000;
}
