/*
 * Creates, updates and retypes US_GOV_CON opportunities from a SamGovRequest. Each one is stored
 * as an OpportunityDTO row plus an OpportunityDetailsSamGovDTO row, with text fields trimmed and
 * cut to fixed lengths first. Creation checks the request and title, maps both parts, inserts
 * them, then sends a tracking event and logs workspace activity. performUpdate rewrites the base
 * row, reloads and overwrites the details, then syncs the opportunity's proposals.
 * changeOpportunityType inserts new details, switches the type, deletes the old details, and then
 * syncs proposals using the type and source captured before the switch.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.SamGovRequest;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityDetailsSamGovRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalDetailsSamGovRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.util.EntityUtils;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The generic parameter binds this service to SamGovRequest. opportunityRepository, validateTitle,
 * isDifferentType, changeProposalType and deleteOldDetails are inherited from
 * NextGenOpportunityService rather than declared here.
 */
@Slf4j
@Service
public class OpportunityDetailsSamGovService extends NextGenOpportunityService<SamGovRequest> {

    public static final String N_A = "N/A";
    private final OpportunityDetailsSamGovRepository opportunityDetailsSamGovRepository;
    private final ProposalDetailsSamGovRepository proposalDetailsSamGovRepository;
    private final ProposalRepository proposalRepository;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    /**
     * The same factory is also passed to the superclass; here syncProposals uses it to pick the
     * proposal details repository that matches an opportunity's previous type and source.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;


    /**
     * Both detail mappers call this to register the request's customer name as a customer of the
     * workspace before storing it as the department/agency.
     */
    private final CustomerService customerService;


    protected OpportunityDetailsSamGovService(OpportunityRepository opportunityRepository,
                                             OpportunityDetailsSamGovRepository opportunityDetailsSamGovRepository,
                                             ProposalDetailsSamGovRepository proposalDetailsSamGovRepository,
                                             ProposalRepository proposalRepository,
                                             IntercomService intercomService,
                                             WorkspaceActivityService workspaceActivityService,
                                             NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                             NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory,
                                             CustomerService customerService) {
        super(opportunityRepository, proposalRepository, proposalRepositoryFactory, opportunityRepositoryFactory);
        this.opportunityDetailsSamGovRepository = opportunityDetailsSamGovRepository;
        this.proposalDetailsSamGovRepository = proposalDetailsSamGovRepository;
        this.proposalRepository = proposalRepository;
        this.intercomService = intercomService;
        this.workspaceActivityService = workspaceActivityService;
        this.proposalRepositoryFactory = proposalRepositoryFactory;
        this.customerService = customerService;
    }

    /**
     * Returns the id produced by the details repository's insert; createOpportunity writes that id
     * back onto the DTO.
     */
    @Override
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        return opportunityDetailsSamGovRepository.insertOpportunity(opportunityFullDTO);
    }

    @Override
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
        opportunityDetailsSamGovRepository.updateOpportunityDetailsSamGov(opportunityFullDTO);
    }

    /**
     * The cast to SamGovRequest happens before verifyRequest, so a request of another class fails
     * with ClassCastException before any validation runs. Title validation uses the documentstore
     * EntitySource enum, while the mapping below uses the nextgen one.
     */
    @Override
    public OpportunityFullDTO createOpportunity(EntityRequest entityRequest, int workspaceId, String userName) throws SQLException {
        verifyRequest((SamGovRequest) entityRequest);
        validateTitle(workspaceId, null, ((SamGovRequest) entityRequest).getTitle(), EntitySource.MANUAL);
        OpportunityFullDTO opportunityFullDTO = mapEntityRequestToOpportunityFullDTO(entityRequest, workspaceId, userName, true);
        int id = opportunityDetailsSamGovRepository.insertOpportunity(opportunityFullDTO);
        // The mapped DTO has no id until the insert returns one, so callers only get a usable id
        // because of this line.
        opportunityFullDTO.getOpportunityDTO().setId(id);
        // Runs only after the insert succeeds, so a failed insert sends no event and logs no
        // activity.
        intercomService.sendUserEvent(userName, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, userName, null, null, null, 100);
        return opportunityFullDTO;
    }

    /**
     * Only null is rejected. A blank title passes here, but truncateLength later turns it into a
     * null title.
     */
    @Override
    protected void verifyRequest(SamGovRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }

        if (request.getTitle() == null) {
            throw new IllegalArgumentException("Title field is missing");
        }
    }

    /**
     * The tracked flag sets both tracked and bestfit, while trackedDate and trackedBy are filled
     * either way. The source is always MANUAL, even though supportedSource reports SAM_GOV. A null
     * request is not an instance of SamGovRequest, so it reaches the throw and fails on getClass
     * with a NullPointerException.
     */
    public OpportunityFullDTO mapEntityRequestToOpportunityFullDTO(EntityRequest request, int workspaceId, String userName, boolean tracked) {
        if (request instanceof SamGovRequest r) {
            OpportunityFullDTO full = new OpportunityFullDTO();
            OpportunityDTO opportunity = new OpportunityDTO();
            opportunity.setWorkspaceId(workspaceId);
            opportunity.setTracked(tracked);
            opportunity.setTrackedDate(LocalDateTime.now());
            opportunity.setTrackedBy(userName);
            opportunity.setBestfit(tracked);
            opportunity.setTitle(truncateLength(1000, r.getTitle()));
            opportunity.setOpportunitySource(com.calvitra.nextgen.enums.EntitySource.MANUAL.toString());
            opportunity.setOpportunityType(EntityTypes.US_GOV_CON.toString());
            opportunity.setDescription(r.getDescription());
            full.setOpportunityDTO(opportunity);

            OpportunityDetailsSamGovDTO details = mapRequestToUSGovConDetails(r, workspaceId);
            full.setOpportunityDetailsDTO(details);

            return full;
        }
        throw new IllegalArgumentException("Unsupported EntityRequest type: " + request.getClass().getSimpleName());
    }

    /**
     * Only non-null dates are converted, to midnight of that day, so a missing date leaves the
     * DTO's default in place. Status becomes active only for "Active" in any letter case; null or
     * any other text gives false. The external link is the only copied string that is not
     * length-limited.
     */
    private OpportunityDetailsSamGovDTO mapRequestToUSGovConDetails(SamGovRequest request, int workspaceId) {
        OpportunityDetailsSamGovDTO details = new OpportunityDetailsSamGovDTO();
        String departmentAgency = request.getCustomer();
        // The customer is looked up or created from the raw request value, not the truncated one
        // stored below, so a name over 255 characters is registered in full but saved cut.
        customerService.getOrCreateCustomer(departmentAgency, workspaceId);

        details.setDepartmentAgency(truncateLength(255, departmentAgency));
        details.setSubTier(truncateLength(255, request.getSubTier()));
        details.setOffice(truncateLength(255, request.getOffice()));
        details.setExternalId(truncateLength(255, request.getExternalId()));
        details.setNaicsCode(truncateLength(10, request.getNaicsCode()));
        details.setClassificationCode(truncateLength(10, request.getPscCode()));
        details.setSetAside(truncateLength(255, request.getSetAside()));
        details.setType(truncateLength(100, request.getType()));
        if (request.getCreatedDate() != null) {
            details.setCreatedDate(request.getCreatedDate().atStartOfDay());
        }
        if (request.getDueDate() != null) {
            details.setResponseDeadline(request.getDueDate().atStartOfDay());
        }
        details.setPopStreetAddress(truncateLength(500, request.getPopStreetAddress()));
        details.setPopCity(truncateLength(100, request.getPopCity()));
        details.setPopState(truncateLength(10, request.getPopState()));
        details.setPopCountry(truncateLength(10, request.getPopCountry()));
        details.setPopZip(truncateLength(20, request.getPopZip()));
        details.setCity(truncateLength(100, request.getCity()));
        details.setState(truncateLength(10, request.getState()));
        details.setCountryCode(truncateLength(10, request.getCountryCode()));
        details.setZipCode(truncateLength(20, request.getZipCode()));
        details.setActive("Active".equalsIgnoreCase(request.getStatus()));
        details.setLink(request.getExternalLink());
        details.setPrimaryContactFullname(truncateLength(200, request.getPrimaryContactFullname()));
        details.setPrimaryContactEmail(truncateLength(255, request.getPrimaryContactEmail()));
        details.setPrimaryContactPhone(truncateLength(50, request.getPrimaryContactPhone()));
        details.setSecondaryContactFullname(truncateLength(200, request.getSecondaryContactFullname()));
        details.setSecondaryContactEmail(truncateLength(255, request.getSecondaryContactEmail()));
        details.setSecondaryContactPhone(truncateLength(50, request.getSecondaryContactPhone()));
        return details;
    }

    /**
     * Changes the given details object in place and returns that same instance, leaving its id and
     * opportunityId untouched. Unlike the create mapper, a null created or due date here clears
     * the stored value instead of keeping it.
     */
    public OpportunityDetailsSamGovDTO updateOpportunityDetailsFromRequest(SamGovRequest request, int workspaceId, OpportunityDetailsSamGovDTO details) {
        String departmentAgency = request.getCustomer();
        customerService.getOrCreateCustomer(departmentAgency, workspaceId);
        details.setDepartmentAgency(truncateLength(255, departmentAgency));

        details.setSubTier(truncateLength(255, request.getSubTier()));
        details.setOffice(truncateLength(255, request.getOffice()));
        details.setExternalId(truncateLength(255, request.getExternalId()));
        details.setNaicsCode(truncateLength(10, request.getNaicsCode()));
        details.setClassificationCode(truncateLength(10, request.getPscCode()));
        details.setSetAside(truncateLength(255, request.getSetAside()));
        details.setType(truncateLength(100, request.getType()));
        details.setCreatedDate(toStartOfDayOrNull(request.getCreatedDate()));
        details.setResponseDeadline(toStartOfDayOrNull(request.getDueDate()));
        details.setPopStreetAddress(truncateLength(500, request.getPopStreetAddress()));
        details.setPopCity(truncateLength(100, request.getPopCity()));
        details.setPopState(truncateLength(10, request.getPopState()));
        details.setPopCountry(truncateLength(10, request.getPopCountry()));
        details.setPopZip(truncateLength(20, request.getPopZip()));
        details.setCity(truncateLength(100, request.getCity()));
        details.setState(truncateLength(10, request.getState()));
        details.setCountryCode(truncateLength(10, request.getCountryCode()));
        details.setZipCode(truncateLength(20, request.getZipCode()));
        details.setActive("Active".equalsIgnoreCase(request.getStatus()));
        details.setLink(request.getExternalLink());
        details.setPrimaryContactFullname(truncateLength(200, request.getPrimaryContactFullname()));
        details.setPrimaryContactEmail(truncateLength(255, request.getPrimaryContactEmail()));
        details.setPrimaryContactPhone(truncateLength(50, request.getPrimaryContactPhone()));
        details.setSecondaryContactFullname(truncateLength(200, request.getSecondaryContactFullname()));
        details.setSecondaryContactEmail(truncateLength(255, request.getSecondaryContactEmail()));
        details.setSecondaryContactPhone(truncateLength(50, request.getSecondaryContactPhone()));
        return details;
    }

    /**
     * Null or blank input gives null. Otherwise the value is cut to maxLength and then trimmed, so
     * the result can be shorter than the limit. For example, with maxLength 10, "  ABC DEF GHIJ"
     * (14 chars) is cut to "  ABC DEF " and returned as "ABC DEF".
     */
    private String truncateLength(int maxLength, String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return (value.length() > maxLength ? value.substring(0, maxLength) : value).trim();
    }

    /**
     * The old type and source strings must match enum constant names exactly, or valueOf throws.
     * Proposals are read through the old repository because they were stored under the old type.
     * Try-with-resources closes the stream and whatever resource backs it.
     */
    @Override
    public void syncProposals(OpportunityFullDTO opportunityFullDTO, String oldOpportunityType, String oldOpportunitySource) {
        ProposalDetailsRepository oldProposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(EntityTypes.valueOf(oldOpportunityType), com.calvitra.nextgen.enums.EntitySource.valueOf(oldOpportunitySource));

        try (Stream<ProposalFullDTO> stream = oldProposalDetailsRepository.streamAllByOpportunity(opportunityFullDTO.getOpportunityDTO().getId())) {
            stream.forEach(proposal -> {
                // A proposal whose type no longer matches is converted for the opportunity's
                // workspace and id. A matching one is just refreshed from the opportunity's
                // current data.
                if (isDifferentType(proposal.getProposalDTO().getProposalType()))
                    changeProposalType(proposal, opportunityFullDTO.getOpportunityDTO().getWorkspaceId(), opportunityFullDTO.getOpportunityDTO().getId(), oldOpportunitySource);
                else
                    updateProposal(opportunityFullDTO, proposal);
            });
        }
    }

    /**
     * Nothing is written unless EntityUtils reports a difference and syncProposal returns a
     * result. The base proposal row is updated before its SamGov details row.
     */
    private void updateProposal(OpportunityFullDTO opportunityFullDTO, ProposalFullDTO proposal) {
        if (EntityUtils.isChanged(opportunityFullDTO, proposal)) {
            ProposalFullDTO proposalFullDTO = EntityUtils.syncProposal(opportunityFullDTO, proposal);
            if (proposalFullDTO == null) return;
            proposalRepository.updateProposal(opportunityFullDTO.getOpportunityDTO().getWorkspaceId(), proposalFullDTO.getProposalDTO());
            proposalDetailsSamGovRepository.updateProposalDetails(proposalFullDTO.getProposalDetailsDTO());
        }
    }

    /**
     * Used by the update path so that an absent date in the request clears the stored deadline or
     * creation date.
     */
    private LocalDateTime toStartOfDayOrNull(LocalDate date) {
        return date != null ? date.atStartOfDay() : null;
    }

    /**
     * An unchecked cast: any EntityRequest that is not a SamGovRequest fails here with
     * ClassCastException.
     */
    @Override
    protected SamGovRequest castRequest(EntityRequest request) {
        return (SamGovRequest) request;
    }

    /**
     * The details are looked up by request.getId(), not existing.getId(), so both must refer to
     * the same opportunity. updateOpportunityFromRequest never changes the type or source, so the
     * values passed to syncProposals are still the current ones.
     */
    @Override
    @Transactional
    public OpportunityFullDTO performUpdate(SamGovRequest request, OpportunityDTO existing, int workspaceId) throws OpportunityException {
        OpportunityDTO updatedOpportunity = updateOpportunity(request, existing);
        OpportunityDetailsSamGovDTO updatedDetails = updateOpportunityDetails(request, workspaceId);
        OpportunityFullDTO opportunityFullDTO = buildOpportunityFullDTO(updatedOpportunity, updatedDetails);
        syncProposals(opportunityFullDTO, existing.getOpportunityType(), existing.getOpportunitySource());
        return opportunityFullDTO;
    }

    @NotNull
    private static OpportunityFullDTO buildOpportunityFullDTO(OpportunityDTO opportunityDTO, OpportunityDetailsSamGovDTO details) {
        OpportunityFullDTO opportunityFullDTO = new OpportunityFullDTO();
        opportunityFullDTO.setOpportunityDTO(opportunityDTO);
        opportunityFullDTO.setOpportunityDetailsDTO(details);
        return opportunityFullDTO;
    }

    /**
     * Changes the caller's existing DTO in place before saving it, so the caller sees the new
     * title and description too.
     */
    private OpportunityDTO updateOpportunity(SamGovRequest request, OpportunityDTO existing) {
        existing = updateOpportunityFromRequest(request, existing);
        opportunityRepository.updateOpportunity(existing);
        return existing;
    }

    /**
     * The repository returns a general details type, hence the cast. A missing row stops the
     * update with OpportunityException after the base row has already been written in this call.
     */
    private OpportunityDetailsSamGovDTO updateOpportunityDetails(SamGovRequest request, int workspaceId) throws OpportunityException {
        OpportunityDetailsSamGovDTO existingDetails = (OpportunityDetailsSamGovDTO) opportunityDetailsSamGovRepository.getOpportunityDetailsByOpportunityId(workspaceId, request.getId())
                .orElseThrow(() -> new OpportunityException("Opportunity details not found"));

        OpportunityDetailsSamGovDTO updatedDetails = updateOpportunityDetailsFromRequest(request, workspaceId, existingDetails);
        opportunityDetailsSamGovRepository.updateOpportunityDetails(updatedDetails);
        return updatedDetails;
    }

    /**
     * Copies only the title, limited to 1000 characters, and the description. Type, source and
     * tracking fields stay as they were.
     */
    public OpportunityDTO updateOpportunityFromRequest(EntityRequest request, OpportunityDTO existing) {
        if (request instanceof SamGovRequest r) {
            existing.setTitle(truncateLength(1000, r.getTitle()));
            existing.setDescription(r.getDescription());
            return existing;
        }
        throw new IllegalArgumentException("EntityRequest type not of type SamGovRequest: " + request.getClass().getSimpleName());
    }

    /**
     * Written onto the opportunity when changeOpportunityType converts it to this service's type.
     */
    @Override
    protected EntityTypes supportedType() {
        return EntityTypes.US_GOV_CON;
    }

    @Override
    protected com.calvitra.nextgen.enums.EntitySource supportedSource() {
        return com.calvitra.nextgen.enums.EntitySource.SAM_GOV;
    }

    @Override
    @Transactional
    public OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, SamGovRequest request, int workspaceId) {
        int opportunityId = existing.getId();
        String oldType = existing.getOpportunityType();
        String oldSource = existing.getOpportunitySource();

        OpportunityDetailsSamGovDTO newDetails = createNewDetails(request, workspaceId, opportunityId);

        existing.setOpportunityType(supportedType().toString());
        opportunityRepository.updateOpportunity(existing);

        deleteOldDetails(opportunityId, oldType, oldSource);

        OpportunityFullDTO opportunityFullDTO = buildOpportunityFullDTO(existing, newDetails);
        syncProposals(opportunityFullDTO, oldType, oldSource);
        return opportunityFullDTO;
    }

    /**
     * The opportunity id is set before insert so the new row links to the existing opportunity.
     * Through the mapper, this also registers the request's customer for the workspace.
     */
    @NotNull
    private OpportunityDetailsSamGovDTO createNewDetails(SamGovRequest request, int workspaceId, int opportunityId) {
        OpportunityDetailsSamGovDTO newDetails = mapRequestToUSGovConDetails(request, workspaceId);
        newDetails.setOpportunityId(opportunityId);
        opportunityDetailsSamGovRepository.insertOpportunityDetails(newDetails);
        return newDetails;
    }
}
