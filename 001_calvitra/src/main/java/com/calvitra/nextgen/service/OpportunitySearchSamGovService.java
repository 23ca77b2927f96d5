/*
 * Serves SAM.gov notice search for the caller's workspace and turns a notice into a tracked
 * opportunity. Each call reads the workspace from ContextManagerService. For scoring, toDetails
 * converts a notice into OpportunityDetailsSamGovDTO, which goes to
 * SamGovOpportunityBusinessAlignmentService together with the workspace's SAM.gov profile.
 * Promotion runs in one transaction. It finds the notice, reuses or creates the opportunity and
 * stores the score, then sends a tracking event and logs workspace activity.
 */
package com.calvitra.nextgen.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.OpportunitySearchRequest;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Search over the stored SAM.gov notices of OpportunitySearchSamGovController, and promotion of a
 * notice (by solicitation number) into a tracked SAM.gov opportunity of the caller's workspace.
 */
@Service
@RequiredArgsConstructor
public class OpportunitySearchSamGovService {
    private final OpportunitySearchSamGovRepository searchRepository;
    private final OpportunityRepository opportunityRepository;
    private final SamGovOrganisationRepository samGovOrganisationRepository;
    private final SamGovOpportunityBusinessAlignmentService samGovOpportunityBusinessAlignmentService;
    private final NextGenOpportunityServiceFactory nextGenOpportunityServiceFactory;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ObjectMapper objectMapper;

    public List<OpportunitySearch> getAllOpportunitySearch(OpportunitySearchRequest request) {
        return searchRepository.search(request, contextManagerService.getContext().getWorkspaceId());
    }

    public Integer countAllOpportunitySearch(OpportunitySearchRequest request) {
        return searchRepository.count(request);
    }

    private OpportunityDetailsSamGovDTO toDetails(OpportunitySearchSamGovDTO search) {
        // Jackson copies the properties whose names match. The two set below have different names
        // on the notice: the solicitation number becomes the external id, and the posted date
        // becomes the created date.
        OpportunityDetailsSamGovDTO details = objectMapper.convertValue(search, OpportunityDetailsSamGovDTO.class);
        details.setExternalId(search.getSolicitationNumber());
        details.setCreatedDate(search.getPostedDate());
        return details;
    }

    /** The notice, scored against the workspace's SAM.gov profile (no score without a profile). */
    public OpportunitySearchSamGovDTO getOpportunitySearchDetails(String solNumber) throws OpportunityException {
        OpportunitySearchSamGovDTO search = searchRepository.findBySolicitationNumber(solNumber)
                .orElseThrow(() -> new OpportunityException("Opportunity search not found"));
        // The score is computed on each read and only set on the returned DTO; nothing is saved
        // here.
        search.setScore(SamGovOpportunityBusinessAlignmentService.calculate(toDetails(search),
                samGovOrganisationRepository.findByWorkspace(contextManagerService.getContext().getWorkspaceId())));
        return search;
    }

    /**
     * Tracks the notice in the caller's workspace and returns the opportunity id. A notice the
     * workspace already has is tracked again in place; otherwise a SAM_GOV opportunity is made
     * from it, best fit when asked. The alignment score is then stored.
     */
    @Transactional(rollbackFor = Exception.class)
    public int promoteOpportunitySearchToOpportunity(String solNumber, Optional<Boolean> bestFit) throws OpportunityException {
        // The context is read once, so the workspace and the username used below belong to the
        // same caller.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        OpportunitySearchSamGovDTO search = searchRepository.findBySolicitationNumber(solNumber)
                .orElseThrow(() -> new OpportunityException("Opportunity search not found"));

        // toDetails makes the solicitation number the external id, so this finds an opportunity of
        // this workspace that was made from the same notice.
        Optional<OpportunityFullDTO> existing = opportunityRepository.findEntityByWorkspaceIdAndExternalId(workspaceId, solNumber);
        int opportunityId;
        if (existing.isPresent()) {
            OpportunityDTO opportunity = existing.get().getOpportunityDTO();
            opportunityId = opportunity.getId();
            // An archived opportunity is not tracked again. The exception leaves the method, and
            // with rollbackFor = Exception.class the transaction is rolled back.
            if (opportunity.getArchivedAt() != null) {
                throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
            }
            // This path only sets the tracked flag; it writes no title, description or details.
            opportunityRepository.trackEntityByWorkspaceIdAndEntityId(workspaceId, opportunityId, true);
        } else {
            OpportunityDTO opportunity = new OpportunityDTO();
            opportunity.setWorkspaceId(workspaceId);
            opportunity.setTitle(search.getTitle());
            opportunity.setDescription(search.getDescription());
            opportunity.setOpportunitySource(EntitySource.SAM_GOV.toString());
            opportunity.setOpportunityType(EntityTypes.US_GOV_CON.toString());
            opportunity.setTracked(true);
            opportunity.setTrackedBy(context.getUsername());
            opportunity.setTrackedDate(LocalDateTime.now());
            // An empty bestFit means not best fit.
            opportunity.setBestfit(bestFit.orElse(false));
            OpportunityFullDTO full = new OpportunityFullDTO();
            full.setOpportunityDTO(opportunity);
            full.setOpportunityDetailsDTO(toDetails(search));
            // The service the factory returns for US_GOV_CON and SAM_GOV receives the opportunity
            // and its details together and returns the new id.
            opportunityId = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV)
                    .insertOpportunity(full);
        }
        // Runs on both paths, so an existing opportunity is also rescored against the current
        // profile; a workspace without a profile passes that lack on to the scorer.
        samGovOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(opportunityId,
                samGovOrganisationRepository.findByWorkspace(workspaceId));
        // If this call or the activity log throws, the transaction rolls back the opportunity
        // writes above.
        intercomService.sendUserEvent(context.getUsername(), IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, context.getUsername(), null, null, null, 100);
        return opportunityId;
    }
}
