/*
 * Creates, updates and converts opportunities whose source is MANUAL and whose type is SIMPLE, and
 * keeps the proposals attached to them in step. A request is checked, its customer is found or
 * created through CustomerService, and it is mapped into an OpportunityFullDTO that pairs the core
 * OpportunityDTO with an OpportunityDetailsManualDTO. Both are then written to their own
 * repositories. Every update path ends in syncProposals, which streams the proposals stored under
 * the opportunity's previous type and source and either converts each one or refreshes it from the
 * opportunity. createOpportunity, performUpdate and changeOpportunityType each run in one
 * transaction, so the opportunity, details and proposal writes commit or roll back together.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.ManualOpportunityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityDetailsManualRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsManualRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.util.EntityUtils;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The generic argument binds the base service to ManualOpportunityRequest, so verifyRequest,
 * performUpdate and changeOpportunityType receive that type directly.
 */
@Service
@Slf4j
public class OpportunityManualService extends NextGenOpportunityService<ManualOpportunityRequest> {

    private final IntercomService intercomService;

    private final WorkspaceActivityService workspaceActivityService;

    private final CustomerService customerService;

    /**
     * Reads and writes the manual details row keyed by opportunity id; the core opportunity row
     * goes through the inherited opportunityRepository.
     */
    private final OpportunityDetailsManualRepository opportunityDetailsManualRepository;

    private final ProposalDetailsManualRepository proposalDetailsManualRepository;

    /**
     * Also handed to the base class; kept here so updateProposal can write the proposal row
     * itself.
     */
    private final ProposalRepository proposalRepository;

    /**
     * Picks the proposal details repository for a given type and source pair, which syncProposals
     * needs to read proposals under the old pair.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;

    protected OpportunityManualService(OpportunityRepository opportunityRepository, IntercomService intercomService,
                                       WorkspaceActivityService workspaceActivityService, CustomerService customerService,
                                       OpportunityDetailsManualRepository opportunityDetailsManualRepository,
                                       ProposalDetailsManualRepository proposalDetailsManualRepository,
                                       ProposalRepository proposalRepository,
                                       NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                       NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory) {
        // opportunityRepository is stored only by the base class, and this class then uses that
        // inherited field.
        super(opportunityRepository, proposalRepository, proposalRepositoryFactory, opportunityRepositoryFactory);
        this.intercomService = intercomService;
        this.workspaceActivityService = workspaceActivityService;
        this.customerService = customerService;
        this.opportunityDetailsManualRepository = opportunityDetailsManualRepository;
        this.proposalDetailsManualRepository = proposalDetailsManualRepository;
        this.proposalRepository = proposalRepository;
        this.proposalRepositoryFactory = proposalRepositoryFactory;
    }

    @Override
    @Transactional
    public OpportunityFullDTO createOpportunity(EntityRequest entityRequest, int workspaceId, String userName) throws SQLException {
        // Runs before any cast result is used, so a null request or missing title fails with
        // IllegalArgumentException before any lookup or write.
        verifyRequest((ManualOpportunityRequest) entityRequest);
        validateTitle(workspaceId, null, ((ManualOpportunityRequest) entityRequest).getTitle(), EntitySource.MANUAL);
        ManualOpportunityRequest request = (ManualOpportunityRequest) entityRequest;
        // The customer must be resolved before mapping, because its id is copied into the details
        // DTO.
        Integer customerId = customerService.getOrCreateCustomer(request.getCustomer(), workspaceId);
        // Passing true marks the new opportunity as tracked and bestfit, tracked now by userName.
        var opportunityFullDTO = mapEntityRequestToOpportunityFullDTO(entityRequest, workspaceId, userName, true, customerId);
        // Fills in the generated id on the DTO, so the returned object carries the new id.
        createOpportunityAndDetails(opportunityFullDTO);
        // Both notifications run after the inserts, inside the transaction. Under Spring's default
        // rules, an unchecked exception from either call rolls back the inserts.
        intercomService.sendUserEvent(userName, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, userName, null, null, null, 100);
        return opportunityFullDTO;
    }

    @Override
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        return 0;
    }

    @Override
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
    }

    @Override
    protected void verifyRequest(ManualOpportunityRequest request) {
        // Only null and a null title are rejected. A blank title such as "   " passes here, but
        // truncateLength later turns it into a null stored title.
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        } else if (request.getTitle() == null) {
            throw new IllegalArgumentException("Title field is missing");
        }
    }

    public OpportunityFullDTO mapEntityRequestToOpportunityFullDTO(EntityRequest request, int workspaceId, String userName, boolean tracked, Integer customerId) {
        // Any other EntityRequest subtype reaches the IllegalArgumentException below.
        if (request instanceof ManualOpportunityRequest r) {
            OpportunityDTO opportunityDTO = new OpportunityDTO();
            opportunityDTO.setTitle(truncateLength(1000, r.getTitle()));
            opportunityDTO.setDescription(r.getDescription());
            opportunityDTO.setOpportunitySource(EntitySource.MANUAL.toString());
            opportunityDTO.setOpportunityType(EntityTypes.SIMPLE.toString());
            opportunityDTO.setWorkspaceId(workspaceId);
            opportunityDTO.setTracked(tracked);
            // The tracked date is set to now whether or not tracked is true.
            opportunityDTO.setTrackedDate(LocalDateTime.now());
            opportunityDTO.setTrackedBy(userName);
            // bestfit always mirrors tracked.
            opportunityDTO.setBestfit(tracked);

            OpportunityFullDTO opportunityFullDTO = new OpportunityFullDTO();
            opportunityFullDTO.setOpportunityDTO(opportunityDTO);

            var opportunityDetailsManualDTO = mapRequestToManualDetails(customerId, r);
            opportunityFullDTO.setOpportunityDetailsDTO(opportunityDetailsManualDTO);
            return opportunityFullDTO;
        }
        throw new IllegalArgumentException("EntityRequest type not of type ManualOpportunityRequest: " + request.getClass().getSimpleName());
    }

    /**
     * Leaves opportunityId unset; createOpportunityAndDetails and createNewDetails assign it
     * before inserting.
     */
    private static OpportunityDetailsManualDTO mapRequestToManualDetails(Integer customerId, ManualOpportunityRequest r) {
        OpportunityDetailsManualDTO opportunityDetailsManualDTO = new OpportunityDetailsManualDTO();
        opportunityDetailsManualDTO.setCustomerId(customerId);
        opportunityDetailsManualDTO.setExternalLink(r.getExternalLink());
        if (r.getDueDate() != null) {
            // A date-only due date becomes midnight of that day. A null due date leaves the field
            // unset rather than clearing it.
            opportunityDetailsManualDTO.setDueDate(r.getDueDate().atStartOfDay());
        }
        return opportunityDetailsManualDTO;
    }

    /**
     * Changes the passed object in place and returns that same instance. Only title and
     * description are touched, so type, source and tracking fields keep their stored values.
     */
    public OpportunityDTO updateOpportunityFromRequest(EntityRequest request, OpportunityDTO existing) {
        if (request instanceof ManualOpportunityRequest r) {
            existing.setTitle(truncateLength(1000, r.getTitle()));
            existing.setDescription(r.getDescription());
            return existing;
        }
        throw new IllegalArgumentException("EntityRequest type not of type ManualOpportunityRequest: " + request.getClass().getSimpleName());
    }

    private String truncateLength(int length, String title) {
        if (title == null || title.isBlank()) return null;
        // The cut happens before trimming, so the result can be shorter than the limit. For
        // example, with a limit of 1000, a 1200-character title that has spaces at positions
        // 998–999 comes back as 998 characters.
        return (title.length() > length) ? title.substring(0, length).trim() : title.trim();
    }

    @Override
    public void syncProposals(OpportunityFullDTO opportunityFullDTO, String oldOpportunityType, String oldOpportunitySource) {
        // Proposals are still filed under the opportunity's old type and source, so the lookup
        // uses those values. valueOf throws IllegalArgumentException if either string is not a
        // constant of this package's enums.
        ProposalDetailsRepository oldProposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(EntityTypes.valueOf(oldOpportunityType),
                com.calvitra.nextgen.enums.EntitySource.valueOf(oldOpportunitySource));
        // try-with-resources closes the stream when iteration ends or throws, which releases what
        // the repository opened to feed it.
        try (Stream<ProposalFullDTO> stream = oldProposalDetailsRepository.streamAllByOpportunity(opportunityFullDTO.getOpportunityDTO().getId())) {
            stream.forEach(proposal -> {
                        // A proposal whose type isDifferentType reports as differing is converted
                        // through changeProposalType. Every other proposal is refreshed in place
                        // from the opportunity.
                        if (isDifferentType(proposal.getProposalDTO().getProposalType())) {
                            changeProposalType(proposal, opportunityFullDTO.getOpportunityDTO().getWorkspaceId(),
                                    opportunityFullDTO.getOpportunityDTO().getId(), oldOpportunitySource);
                        } else {
                            updateProposal(opportunityFullDTO, proposal);
                        }
                    }
            );
        }
    }

    private void updateProposal(OpportunityFullDTO opportunityFullDTO, ProposalFullDTO proposal) {
        // Writes nothing unless isManualProposalChanged reports a difference. The cast requires
        // the details to be an OpportunityDetailsManualDTO.
        if (EntityUtils.isManualProposalChanged(opportunityFullDTO.getOpportunityDTO(),
                proposal,
                (OpportunityDetailsManualDTO) opportunityFullDTO.getOpportunityDetailsDTO())
        ) {
            ProposalFullDTO proposalFullDTO = EntityUtils.syncManualProposal(opportunityFullDTO.getOpportunityDTO(),
                    proposal, (OpportunityDetailsManualDTO) opportunityFullDTO.getOpportunityDetailsDTO());
            // A null result from syncManualProposal skips both writes, so the proposal row and its
            // details are never updated one without the other.
            if (proposalFullDTO == null) return;
            proposalRepository.updateProposal(opportunityFullDTO.getOpportunityDTO().getWorkspaceId(),
                    proposalFullDTO.getProposalDTO());
            proposalDetailsManualRepository.updateProposalDetails(proposalFullDTO.getProposalDetailsDTO());
        }
    }

    /**
     * The opportunity row is inserted first because its generated id has to be set on the details
     * row before that row is inserted.
     */
    private void createOpportunityAndDetails(OpportunityFullDTO opportunityFullDTO) {
        // Insert into DB
        int id = opportunityRepository.insertOpportunity(opportunityFullDTO.getOpportunityDTO());
        opportunityFullDTO.getOpportunityDTO().setId(id);
        OpportunityDetailsManualDTO detailsDTO = (OpportunityDetailsManualDTO) opportunityFullDTO.getOpportunityDetailsDTO();
        detailsDTO.setOpportunityId(id);
        opportunityDetailsManualRepository.insertOpportunityDetails((OpportunityDetailsManualDTO) opportunityFullDTO.getOpportunityDetailsDTO());
    }

    private OpportunityDetailsManualDTO updateOpportunityDetails(OpportunityDTO updated, Integer customerId, ManualOpportunityRequest request) {
        // When no details row exists for this id and workspace, nothing is written and null is
        // returned. The caller then builds and syncs with null details.
        Optional<OpportunityDetailsManualDTO> existingDetails = opportunityDetailsManualRepository.getOpportunityDetailsByOpportunityId(updated.getId(), updated.getWorkspaceId());
        existingDetails.ifPresent(details -> {
            details.setOpportunityId(updated.getId());
            details.setCustomerId(customerId);
            details.setExternalLink(request.getExternalLink());
            // Unlike creation, a missing due date here clears any stored due date.
            details.setDueDate(request.getDueDate() != null ? request.getDueDate().atStartOfDay() : null);
            opportunityDetailsManualRepository.updateOpportunityDetails(details);
        });
        return existingDetails.orElse(null);
    }

    @Override
    protected ManualOpportunityRequest castRequest(EntityRequest request) {
        return (ManualOpportunityRequest) request;
    }

    @Override
    @Transactional
    public OpportunityFullDTO performUpdate(ManualOpportunityRequest request, OpportunityDTO existing, int workspaceId) {
        OpportunityDTO updatedOpportunity = updateOpportunity(request, existing);
        Integer customerId = customerService.getOrCreateCustomer(request.getCustomer(), workspaceId);
        OpportunityDetailsManualDTO details = updateOpportunityDetails(existing, customerId, request);

        OpportunityFullDTO opportunityFullDTO = buildOpportunityFullDTO(updatedOpportunity, details);
        syncProposals(opportunityFullDTO, existing.getOpportunityType(), existing.getOpportunitySource());
        return opportunityFullDTO;
    }

    @Override
    @Transactional
    public OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, ManualOpportunityRequest request, int workspaceId) {
        int opportunityId = existing.getId();
        String oldType = existing.getOpportunityType();
        String oldSource = existing.getOpportunitySource();

        Integer customerId = customerService.getOrCreateCustomer(request.getCustomer(), workspaceId);
        // New manual details are inserted before the old ones are deleted. The row under the new
        // type exists by the time the old row goes.
        OpportunityDetailsManualDTO newDetails = createNewDetails(request, customerId, opportunityId);

        // Only the type is rewritten on the opportunity; the stored source is left as it was.
        existing.setOpportunityType(supportedType().toString());
        opportunityRepository.updateOpportunity(existing);

        deleteOldDetails(opportunityId, oldType, oldSource);

        OpportunityFullDTO opportunityFullDTO = buildOpportunityFullDTO(existing, newDetails);
        syncProposals(opportunityFullDTO, oldType, oldSource);
        return opportunityFullDTO;
    }

    @NotNull
    private static OpportunityFullDTO buildOpportunityFullDTO(OpportunityDTO opportunityDTO, OpportunityDetailsManualDTO details) {
        OpportunityFullDTO opportunityFullDTO = new OpportunityFullDTO();
        opportunityFullDTO.setOpportunityDTO(opportunityDTO);
        opportunityFullDTO.setOpportunityDetailsDTO(details);
        return opportunityFullDTO;
    }

    @NotNull
    private OpportunityDetailsManualDTO createNewDetails(ManualOpportunityRequest request, Integer customerId, int opportunityId) {
        OpportunityDetailsManualDTO newDetails = mapRequestToManualDetails(customerId, request);
        newDetails.setOpportunityId(opportunityId);
        opportunityDetailsManualRepository.insertOpportunityDetails(newDetails);
        return newDetails;
    }

    @Override
    protected EntityTypes supportedType() {
        return EntityTypes.SIMPLE;
    }

    @Override
    protected com.calvitra.nextgen.enums.EntitySource supportedSource() {
        return com.calvitra.nextgen.enums.EntitySource.MANUAL;
    }

    /**
     * This private two-argument method both maps and persists. It is separate from the public
     * override that takes one OpportunityFullDTO.
     */
    private OpportunityDTO updateOpportunity(ManualOpportunityRequest request, OpportunityDTO existing) {
        existing = updateOpportunityFromRequest(request, existing);
        opportunityRepository.updateOpportunity(existing);
        return existing;
    }
}
