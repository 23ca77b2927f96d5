/*
 * Lists kinds of risk or ambiguity, each with a fixed readable description that Lombok's generated
 * constructor sets and getDescription() returns.
 */
package com.calvitra.proposaloutline.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum RiskAmbiguityType {
    MISSING_LINKAGE("Missing linkage between sections"),
    AMBIGUOUS_REQUIREMENT("Ambiguous or unclear requirement"),
    INCONSISTENT_INSTRUCTIONS("Inconsistent instructions across sections"),
    CONFLICTING_EVALUATION("Conflicting evaluation criteria"),
    UNCLEAR_SUBMISSION_FORMAT("Unclear submission format or structure"),
    /**
     * OTHER covers any issue that fits none of the specific kinds above.
     */
    OTHER("Other issue");
    
    private final String description;
}
