/*
 * Promotes an eBuy search result, identified by its request id, to a tracked, best-fit opportunity
 * in the current user's workspace. Workspace and user come from the request context. The call is
 * refused when an opportunity for that request is already both tracked and best-fit. Otherwise the
 * existing opportunity is reused, or a new one is built from the search row. Both flags are then
 * set and the opportunity is inserted or updated. Business alignment is computed against the
 * workspace's eBuy organisation profile, then an Intercom event is sent and workspace activity is
 * logged, all within one transaction.
 */
package com.calvitra.ebuy.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;
import com.calvitra.nextgen.service.EbuyOpportunityBusinessAlignmentService;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class EbuyOpportunityTrackingService {

    private final OpportunitySearchEbuyRepository opportunitySearchEbuyRepository;
    private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final EbuyOrganisationRepository ebuyOrganisationRepository;
    private final EbuyOpportunityBusinessAlignmentService ebuyOpportunityBusinessAlignmentService;

    /**
     * rollbackFor Exception also rolls back on the checked OpportunityException and SQLException,
     * which Spring would otherwise commit. A failure in alignment, the Intercom call or activity
     * logging therefore undoes the insert or update.
     */
    @Transactional(rollbackFor = Exception.class)
    public int promoteEbuyOpportunityToOpportunity(String requestId) throws OpportunityException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();

        // The request id serves as the external id of an eBuy opportunity within the workspace.
        Optional<OpportunityFullDTO> existing = opportunityDetailsEbuyRepository.findEntityByWorkspaceIdAndExternalId(workspaceId, requestId);
        // Refusal needs both flags. An opportunity that is tracked but not best-fit, or the
        // reverse, falls through and gets both flags set.
        if (existing.isPresent() &&
                Boolean.TRUE.equals(existing.get().getOpportunityDTO().getTracked()) &&
                Boolean.TRUE.equals(existing.get().getOpportunityDTO().getBestfit())) {
            throw new OpportunityException("eBuy opportunity is already being actively tracked and marked as best fit: requestId=%s in workspace %d"
                    .formatted(requestId, workspaceId));
        }

        // The search row must exist even when an opportunity already exists, although its data is
        // used only to build a new one.
        var search = opportunitySearchEbuyRepository.findByRequestId(requestId);
        if (search.isEmpty()) {
            throw new OpportunityException("eBuy opportunity search not found");
        }

        // orElseGet builds from the search row only when no opportunity exists yet.
        OpportunityFullDTO opportunity = existing.orElseGet(() -> buildOpportunityFullDTO(workspaceId, search.get()));
        updateOpportunityWithTrackedAndBestFitFlags(opportunity, username);
        // The same Optional decides between insert and update, so the choice matches the lookup
        // above.
        int opportunityId = persistOpportunity(existing, opportunity);

        EbuyOrganisation profile = ebuyOrganisationRepository.findByWorkspace(workspaceId);
        // Alignment runs after persisting because it needs the opportunity id, which a new row
        // gets only on insert.
        ebuyOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(opportunityId, profile);

        intercomService.sendUserEvent(username, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 100);

        log.info("eBuy opportunity tracked: requestId={}, workspaceId={}, opportunityId={}",
                requestId, workspaceId, opportunityId);

        return opportunityId;
    }

    /**
     * An insert returns the new id. An update returns nothing, so the id is taken from the
     * existing DTO instead.
     */
    private int persistOpportunity(Optional<OpportunityFullDTO> existing, OpportunityFullDTO opportunity) {
        int opportunityId;
        if (existing.isEmpty()) {
            opportunityId = opportunityDetailsEbuyRepository.insertOpportunity(opportunity);
        } else {
            opportunityId = existing.get().getOpportunityDTO().getId();
            opportunityDetailsEbuyRepository.updateOpportunity(opportunity);
        }
        return opportunityId;
    }

    /**
     * Tracker and tracked date are overwritten even when the opportunity already had them.
     */
    private void updateOpportunityWithTrackedAndBestFitFlags(OpportunityFullDTO opportunity, String username) {
        opportunity.getOpportunityDTO().setTracked(true);
        opportunity.getOpportunityDTO().setBestfit(true);
        opportunity.getOpportunityDTO().setTrackedBy(username);
        opportunity.getOpportunityDTO().setTrackedDate(LocalDateTime.now());
    }

    /**
     * Builds only the core fields from the search row. Source EBUY and type US_GOV_CON match what
     * the eBuy opportunity service supports, and null posted or due dates stay null instead of
     * failing on conversion.
     */
    private OpportunityFullDTO buildOpportunityFullDTO(int workspaceId, OpportunitySearchEbuy search) {
        OpportunityDTO opportunityDTO = new OpportunityDTO();
        opportunityDTO.setWorkspaceId(workspaceId);
        opportunityDTO.setTitle(search.getRequestTitle());
        opportunityDTO.setOpportunitySource(EntitySource.EBUY.toString());
        opportunityDTO.setOpportunityType(EntityTypes.US_GOV_CON.toString());

        OpportunityDetailsEbuyDTO details = OpportunityDetailsEbuyDTO.builder()
                .requestId(search.getRequestId())
                .vehicleName(search.getVehicleName())
                .contractVehicle(search.getContractVehicle())
                .requestTitle(search.getRequestTitle())
                .postedDate(search.getPostedDate() != null ? search.getPostedDate().toLocalDateTime() : null)
                .dueDate(search.getDueDate() != null ? search.getDueDate().toLocalDateTime() : null)
                .contactName(search.getContactName())
                .departmentAgency(search.getDepartmentAgency())
                .subTier(search.getSubTier())
                .build();

        OpportunityFullDTO full = new OpportunityFullDTO();
        full.setOpportunityDTO(opportunityDTO);
        full.setOpportunityDetailsDTO(details);
        return full;
    }
}
