/*
 * Each constant carries the lower-case snake_case event name, read through Lombok's getValue().
 * Renaming a constant leaves the wire name alone, while changing a value string changes what
 * subscribed clients receive. Most steps pair a STARTED name with a COMPLETED or COMPLETE one, and
 * a run ends with ANALYSIS_COMPLETED or ANALYSIS_FAILED.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The SSE event names of an analysis run (flow ta-analysis-{id}). */
@Getter
@RequiredArgsConstructor
public enum TaAnalysisEventType {
    TERMS_EXTRACTION_STARTED("terms_extraction_started"),
    TERMS_EXTRACTION_COMPLETED("terms_extraction_completed"),
    DOCUMENT_EXTRACTION_STARTED("document_extraction_started"),
    DOCUMENT_EXTRACTION_COMPLETED("document_extraction_completed"),
    SYNONYMS_GENERATION_STARTED("synonyms_generation_started"),
    SYNONYMS_GENERATION_COMPLETED("synonyms_generation_completed"),
    SYNONYMS_COMPLETE("synonyms_complete"),
    OPPORTUNITY_HITS_STARTED("opportunity_hits_started"),
    OPPORTUNITY_HITS_COMPLETE("opportunity_hits_complete"),
    CONTRACT_PROCESSING_STARTED("contract_processing_started"),
    CONTRACT_PROCESSING_COMPLETED("contract_processing_completed"),
    CONTRACT_HITS_COMPLETE("contract_hits_complete"),
    ANALYSIS_COMPLETED("analysis_completed"),
    ANALYSIS_FAILED("analysis_failed");

    private final String value;
}
