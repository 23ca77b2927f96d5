package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Builder needs the all-args constructor once a no-args one exists. parsingSuccessful is
 * primitive, so it stays false unless set, and its getter is isParsingSuccessful.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DevTestOutlineResultDto {

    /**
     * Proposal ID
     */
    private Integer proposalId;

    /**
     * Parsed outline structure
     */
    private OutlineStructureDto outlineData;

    /**
     * Extracted risks and ambiguities
     */
    private List<RiskAmbiguityDto> risksAndAmbiguities;

    /**
     * Hierarchical outline items
     */
    private List<ProposalOutlineItemTreeDto> outlineItems;

    /**
     * Raw LLM response
     */
    private String rawLlmResponse;

    /**
     * Error message
     */
    private String errorMessage;

    /**
     * Whether parsing was successful
     */
    private boolean parsingSuccessful;
}
