package com.calvitra.proposaloutline.dto;

/**
 * Event types for proposal outline generation progress.
 */
public enum ProposalOutlineEventType {
    STARTED,
    STREAMING_AND_CLASSIFYING,
    GENERATING_OUTLINE,
    PARSING_RESPONSE,
    SAVING_RESULTS,
    COMPLETED,
    FAILED
}
