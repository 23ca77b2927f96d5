/*
 * Flattens a ProposalFullDTO into a BaseProposalResponse, copying the proposal's fields, the
 * opportunity's source and the details object; the proposal part must be present, but the
 * opportunity part may be null.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.domain.BaseProposalResponse;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import org.springframework.stereotype.Component;

/** Builds the response of a proposal from its full DTO; the stage is left to the caller. */
@Component
public class ProposalResponseFactory {

    public BaseProposalResponse createResponse(ProposalFullDTO dto) {
        // getProposalDTO() must be set; a null proposal part throws NullPointerException at the
        // first getter.
        ProposalDTO proposal = dto.getProposalDTO();
        BaseProposalResponse response = new BaseProposalResponse();
        response.setId(proposal.getId());
        response.setWorkspaceId(proposal.getWorkspaceId());
        response.setOpportunityId(proposal.getOpportunityId());
        // A proposal without its opportunity loaded still maps, with a null source rather than a
        // NullPointerException.
        response.setOpportunitySource(dto.getOpportunityDTO() == null ? null : dto.getOpportunityDTO().getOpportunitySource());
        response.setTitle(proposal.getTitle());
        response.setDescription(proposal.getDescription());
        response.setStatus(proposal.getStatus());
        response.setProposalType(proposal.getProposalType());
        response.setStartedBy(proposal.getStartedBy());
        response.setStartedDate(proposal.getStartedDate());
        response.setArchivedAt(proposal.getArchivedAt());
        response.setArchivedBy(proposal.getArchivedBy());
        response.setDetails(dto.getProposalDetailsDTO());
        return response;
    }
}
