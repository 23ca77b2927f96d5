/*
 * Flattens an OpportunityFullDTO into a BaseOpportunityResponse: the opportunity fields are copied
 * one by one and the details object is attached as is, while the source, and optionally the id,
 * come from the caller.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.enums.EntitySource;

import org.springframework.stereotype.Component;

/** Builds the response of an opportunity of the given source from its full DTO. */
@Component
public class OpportunityResponseFactory {

    public BaseOpportunityResponse createResponse(EntitySource source, OpportunityFullDTO dto) {
        // Uses the stored opportunity's own id; getOpportunityDTO() must not be null here, or this
        // throws NullPointerException.
        return createResponse(source, dto, dto.getOpportunityDTO().getId());
    }

    public BaseOpportunityResponse createResponse(EntitySource source, OpportunityFullDTO dto, Integer id) {
        OpportunityDTO opportunity = dto.getOpportunityDTO();
        BaseOpportunityResponse response = new BaseOpportunityResponse();
        response.setId(id);
        response.setWorkspaceId(opportunity.getWorkspaceId());
        response.setTitle(opportunity.getTitle());
        response.setDescription(opportunity.getDescription());
        // Writes the caller's source as its enum name, e.g. FIND_A_TENDER, whatever the
        // opportunity's own source field says; a null source throws.
        response.setOpportunitySource(source.name());
        response.setOpportunityType(opportunity.getOpportunityType());
        response.setTracked(opportunity.getTracked());
        response.setTrackedBy(opportunity.getTrackedBy());
        response.setTrackedDate(opportunity.getTrackedDate());
        response.setBestfit(opportunity.getBestfit());
        response.setArchivedAt(opportunity.getArchivedAt());
        response.setArchivedBy(opportunity.getArchivedBy());
        response.setProposalStarted(opportunity.getProposalStarted());
        response.setProposalId(opportunity.getProposalId());
        // Only the score's total is exposed; with no score, the response's alignment score is null
        // rather than 0.
        response.setBusinessAlignmentScore(opportunity.getScore() == null ? null : opportunity.getScore().getTotalScore());
        response.setDetails(dto.getOpportunityDetailsDTO());
        return response;
    }
}
