/*
 * Constants are declared by stage: test start, classification, outline generation, response
 * parsing, then the A and B sides, with TEST_COMPLETED and TEST_FAILED last.
 */
package com.calvitra.proposaloutline.dto;

/** Events of a dev-test generation run, sent on the run's SSE flow under their lower-case names. */
public enum DevTestEventType {
    TEST_STARTED,
    CLASSIFICATION_STARTED,
    CLASSIFICATION_BATCH_PROCESSING,
    CLASSIFICATION_COMPLETED,
    OUTLINE_GENERATION_STARTED,
    OUTLINE_GENERATION_RAW_RESPONSE,
    OUTLINE_GENERATION_COMPLETED,
    PARSING_RESPONSE,
    PARSED_OUTLINE_RESULT,
    SIDE_A_STARTED,
    SIDE_A_COMPLETED,
    SIDE_B_STARTED,
    SIDE_B_COMPLETED,
    TEST_COMPLETED,
    TEST_FAILED
}
