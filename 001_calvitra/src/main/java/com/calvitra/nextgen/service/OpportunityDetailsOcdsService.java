/*
 * Handles opportunities of type OCDS by mapping an OcdsRequest into an OpportunityDTO plus an
 * OpportunityDetailsOcdsDTO and persisting both through the opportunity and OCDS detail
 * repositories. Creation checks the request and title, inserts the opportunity, copies the
 * generated id back onto the DTO, then sends an Intercom event and logs workspace activity.
 * Updates and type changes both finish in syncProposals, which streams proposals from the
 * repository chosen by the opportunity's old type and source. Each proposal is then either
 * converted to another type or rewritten from the opportunity. truncateLength trims string fields
 * and cuts them to per-field maximums, and comma-separated request fields become arrays.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OcdsRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityDetailsOcdsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsOcdsRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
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

@Service
@Slf4j
public class OpportunityDetailsOcdsService
        extends NextGenOpportunityService<OcdsRequest> {

    private final OpportunityDetailsOcdsRepository opportunityDetailsOcdsRepository;
    private final ProposalDetailsOcdsRepository proposalDetailsOcdsRepository;
    /**
     * Also handed to the superclass; this copy serves the proposal writes in updateProposal.
     */
    private final ProposalRepository proposalRepository;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    /**
     * Used by syncProposals to pick the proposal detail repository that matches the opportunity's
     * old type and source.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;

    protected OpportunityDetailsOcdsService(OpportunityRepository opportunityRepository,
                                            OpportunityDetailsOcdsRepository opportunityDetailsOcdsRepository,
                                            ProposalDetailsOcdsRepository proposalDetailsOcdsRepository,
                                            ProposalRepository proposalRepository, IntercomService intercomService,
                                            WorkspaceActivityService workspaceActivityService,
                                            NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                            NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory) {
        super(opportunityRepository, proposalRepository, proposalRepositoryFactory, opportunityRepositoryFactory);
        this.opportunityDetailsOcdsRepository = opportunityDetailsOcdsRepository;
        this.proposalDetailsOcdsRepository = proposalDetailsOcdsRepository;
        this.proposalRepository = proposalRepository;
        this.intercomService = intercomService;
        this.workspaceActivityService = workspaceActivityService;
        this.proposalRepositoryFactory = proposalRepositoryFactory;
    }

    @Override
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        return opportunityDetailsOcdsRepository.insertOpportunity(opportunityFullDTO);
    }

    /**
     * Writes through updateOpportunityDetailsOcds in a single call, whereas performUpdate writes
     * the base row and the details row with two separate repository calls.
     */
    @Override
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
        opportunityDetailsOcdsRepository.updateOpportunityDetailsOcds(opportunityFullDTO);
    }

    @Override
    public OpportunityFullDTO createOpportunity(EntityRequest entityRequest, int workspaceId,
                                                String userName) throws SQLException {
        // The cast throws ClassCastException for any non-OCDS request before verifyRequest runs. A
        // null entityRequest passes the cast and is then rejected by verifyRequest.
        verifyRequest((OcdsRequest) entityRequest);
        // The id is null because the opportunity does not exist yet. Whatever validateTitle throws
        // happens before anything is inserted.
        validateTitle(workspaceId, null, entityRequest.getTitle(), EntitySource.MANUAL);

        OpportunityFullDTO opportunityFullDTO = mapEntityRequestToOpportunityFullDTO(
                entityRequest, workspaceId, userName, true);
        // The generated id is set on the in-memory DTO so that the returned object carries the
        // stored row's id.
        final int id = opportunityDetailsOcdsRepository.insertOpportunity(opportunityFullDTO);
        opportunityFullDTO.getOpportunityDTO().setId(id);

        intercomService.sendUserEvent(userName, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, userName,
                null, null, null, 100);

        return opportunityFullDTO;
    }


    @Override
    protected void verifyRequest(OcdsRequest request) {
        // Only a null request and a null title are rejected here. A blank title such as "   "
        // passes, and truncateLength later turns it into null.
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (request.getTitle() == null) {
            throw new IllegalArgumentException("Title field is missing");
        }
    }

    public OpportunityFullDTO mapEntityRequestToOpportunityFullDTO(EntityRequest request, int workspaceId,
                                                                   String userName, boolean tracked) {

        // The pattern match binds r for the mapping below. A null request fails the test and
        // reaches request.getClass(), so null input ends in a NullPointerException.
        if (!(request instanceof OcdsRequest r)) {
            throw new IllegalArgumentException("Unsupported EntityRequest type: " + request.getClass().getSimpleName());
        }

        OpportunityFullDTO full = new OpportunityFullDTO();

        OpportunityDTO opportunity = new OpportunityDTO();
        opportunity.setWorkspaceId(workspaceId);
        // The tracked flag also drives bestfit, so an opportunity created as tracked is marked
        // best fit too. trackedDate is stamped with the current time even when tracked is false.
        opportunity.setTracked(tracked);
        opportunity.setTrackedDate(LocalDateTime.now());
        opportunity.setTrackedBy(userName);
        opportunity.setBestfit(tracked);
        // The title is cut to 1000 characters and then trimmed; a 1005-character title keeps its
        // first 1000 characters, minus any trailing spaces.
        opportunity.setTitle(truncateLength(1000, r.getTitle()));
        // Uses the nextgen EntitySource enum, a separate type from the documentstore EntitySource
        // passed to validateTitle in createOpportunity.
        opportunity.setOpportunitySource(com.calvitra.nextgen.enums.EntitySource.MANUAL.toString());
        opportunity.setOpportunityType(EntityTypes.OCDS.toString());
        opportunity.setDescription(r.getDescription());
        full.setOpportunityDTO(opportunity);

        full.setOpportunityDetailsDTO(mapRequestToOcdsDetails(r));
        return full;
    }

    private OpportunityDetailsOcdsDTO mapRequestToOcdsDetails(OcdsRequest r) {
        // Both externalId and ocid are filled from the request's ocid. LocalDate fields are stored
        // at the start of that day. additionalCpvCodes, deliveryRegion and suitability are split
        // on commas without trimming, so "A, B" yields "A" and " B", and null stays null.
        // frameworkAgreement, estimatedValue and numberOfLots are copied unchanged.
        return OpportunityDetailsOcdsDTO.builder()
                .externalId(truncateLength(255, r.getOcid()))
                .ocid(truncateLength(255, r.getOcid()))
                .status(truncateLength(50, r.getStatus()))
                .publishedDate(toLocalDateTime(r.getPublishedDate()))
                .submissionDeadline(toLocalDateTime(r.getSubmissionDeadline()))
                .enquiryDeadline(toLocalDateTime(r.getEnquiryDeadline()))
                .procurementStage(truncateLength(100, r.getProcurementStage()))
                .procedureType(truncateLength(255, r.getProcedureType()))
                .frameworkAgreement(r.getFrameworkAgreement())
                .estimatedValue(r.getEstimatedValue())
                .cpvCode(truncateLength(50, r.getCpvCode()))
                .cpvDescription(truncateLength(50, r.getCpvDescription()))
                .additionalCpvCodes(r.getAdditionalCpvCodes() != null ? r.getAdditionalCpvCodes().split(",") : null)
                .buyerName(truncateLength(100, r.getBuyerName()))
                .buyerStreetAddress(truncateLength(100, r.getBuyerStreetAddress()))
                .buyerLocality(truncateLength(100, r.getBuyerLocality()))
                .buyerPostalCode(truncateLength(50, r.getBuyerPostalCode()))
                .buyerRegion(truncateLength(100, r.getBuyerRegion()))
                .buyerCountry(truncateLength(100, r.getBuyerCountry()))
                .buyerType(truncateLength(100, r.getBuyerType()))
                .buyerWebsite(truncateLength(100, r.getBuyerWebsite()))
                .contactName(truncateLength(100, r.getContactName()))
                .contactEmail(truncateLength(100, r.getContactEmail()))
                .contactTelephone(truncateLength(100, r.getContactTelephone()))
                .deliveryRegion(r.getDeliveryRegion() != null ? r.getDeliveryRegion().split(",") : null)
                .numberOfLots(r.getNumberOfLots())
                .suitability(r.getSuitability() != null ? r.getSuitability().split(",") : null)
                .noticeType(truncateLength(100, r.getNoticeType()))
                .build();
    }

    @Override
    protected OcdsRequest castRequest(EntityRequest request) {
        // Unchecked cast, so a request of any other subtype raises ClassCastException here.
        return (OcdsRequest) request;
    }

    /**
     * The base opportunity row is written first. The details row is then loaded using
     * request.getId(), so a missing details row throws OpportunityException after the base update
     * has already been issued inside this transactional method. Proposals are synced against
     * existing's type and source, which this path never changes.
     */
    @Override
    @Transactional
    public OpportunityFullDTO performUpdate(OcdsRequest request, OpportunityDTO existing,
                                            int workspaceId) throws OpportunityException {

        final OpportunityDTO updatedOpportunity = updateOpportunity(request, existing);
        final OpportunityDetailsOcdsDTO updatedDetails = updateOpportunityDetails(request, workspaceId);

        OpportunityFullDTO opportunityFullDTO = buildOpportunityFullDTO(updatedOpportunity, updatedDetails);
        syncProposals(opportunityFullDTO, existing.getOpportunityType(), existing.getOpportunitySource());
        return opportunityFullDTO;
    }

    private OpportunityDTO updateOpportunity(OcdsRequest request, OpportunityDTO existing) {
        // Mutates existing in place; the returned reference is the same object.
        existing = updateOpportunityFromRequest(request, existing);
        opportunityRepository.updateOpportunity(existing);
        return existing;
    }

    private OpportunityDetailsOcdsDTO updateOpportunityDetails(OcdsRequest request, int workspaceId)
            throws OpportunityException {

        // The lookup uses request.getId() rather than existing.getId(). The repository yields a
        // general details type that is cast to the OCDS DTO, so details of another type raise
        // ClassCastException.
        OpportunityDetailsOcdsDTO existingDetails = (OpportunityDetailsOcdsDTO) opportunityDetailsOcdsRepository.getOpportunityDetailsByOpportunityId(workspaceId, request.getId())
                .orElseThrow(() -> new OpportunityException("Opportunity details not found"));
        OpportunityDetailsOcdsDTO updatedDetails = updateOpportunityDetailsFromRequest(request, existingDetails);
        opportunityDetailsOcdsRepository.updateOpportunityDetails(updatedDetails);
        return updatedDetails;
    }

    /**
     * Overwrites every mapped field, so a field absent from the request clears the stored value to
     * null instead of keeping it. It mirrors mapRequestToOcdsDetails field for field, with the
     * same limits and splitting, so create and update agree only while both methods list the same
     * fields. opportunityId is left untouched.
     */
    public OpportunityDetailsOcdsDTO updateOpportunityDetailsFromRequest(OcdsRequest request,
                                                                         OpportunityDetailsOcdsDTO details) {
        details.setExternalId(truncateLength(255, request.getOcid()));
        details.setOcid(truncateLength(255, request.getOcid()));
        details.setStatus(truncateLength(50, request.getStatus()));
        details.setPublishedDate(toLocalDateTime(request.getPublishedDate()));
        details.setSubmissionDeadline(toLocalDateTime(request.getSubmissionDeadline()));
        details.setEnquiryDeadline(toLocalDateTime(request.getEnquiryDeadline()));
        details.setProcurementStage(truncateLength(100, request.getProcurementStage()));
        details.setProcedureType(truncateLength(255, request.getProcedureType()));
        details.setFrameworkAgreement(request.getFrameworkAgreement());
        details.setEstimatedValue(request.getEstimatedValue());
        details.setCpvCode(truncateLength(50, request.getCpvCode()));
        details.setCpvDescription(truncateLength(50, request.getCpvDescription()));
        details.setAdditionalCpvCodes(request.getAdditionalCpvCodes() != null ? request.getAdditionalCpvCodes().split(",") : null);
        details.setBuyerName(truncateLength(100, request.getBuyerName()));
        details.setBuyerStreetAddress(truncateLength(100, request.getBuyerStreetAddress()));
        details.setBuyerLocality(truncateLength(100, request.getBuyerLocality()));
        details.setBuyerPostalCode(truncateLength(50, request.getBuyerPostalCode()));
        details.setBuyerRegion(truncateLength(100, request.getBuyerRegion()));
        details.setBuyerCountry(truncateLength(100, request.getBuyerCountry()));
        details.setBuyerType(truncateLength(100, request.getBuyerType()));
        details.setBuyerWebsite(truncateLength(100, request.getBuyerWebsite()));
        details.setContactName(truncateLength(100, request.getContactName()));
        details.setContactEmail(truncateLength(100, request.getContactEmail()));
        details.setContactTelephone(truncateLength(100, request.getContactTelephone()));
        details.setDeliveryRegion(request.getDeliveryRegion() != null ? request.getDeliveryRegion().split(",") : null);
        details.setNumberOfLots(request.getNumberOfLots());
        details.setSuitability(request.getSuitability() != null ? request.getSuitability().split(",") : null);
        details.setNoticeType(truncateLength(100, request.getNoticeType()));
        return details;
    }

    public OpportunityDTO updateOpportunityFromRequest(EntityRequest request, OpportunityDTO existing) {
        // Only title and description are taken from the request, and a blank title becomes null
        // through truncateLength.
        if (request instanceof OcdsRequest r) {
            existing.setTitle(truncateLength(1000, r.getTitle()));
            existing.setDescription(r.getDescription());
            return existing;
        }
        throw new IllegalArgumentException(
                "EntityRequest type not of type OcdsRequest: " + request.getClass().getSimpleName());
    }

    /**
     * Moves an opportunity of another type onto OCDS. The old type and source are read before
     * setOpportunityType because deleteOldDetails and syncProposals need them to find the previous
     * rows. The new OCDS details are inserted before the old details are deleted. The opportunity
     * source itself is not changed.
     */
    @Override
    @Transactional
    public OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, OcdsRequest request, int workspaceId) {
        int opportunityId = existing.getId();
        final String oldType = existing.getOpportunityType();
        String oldSource = existing.getOpportunitySource();

        final OpportunityDetailsOcdsDTO newDetails = createNewDetails(request, opportunityId);

        existing.setOpportunityType(supportedType().toString());
        opportunityRepository.updateOpportunity(existing);
        deleteOldDetails(opportunityId, oldType, oldSource);
        OpportunityFullDTO opportunityFullDTO = buildOpportunityFullDTO(existing, newDetails);
        syncProposals(opportunityFullDTO, oldType, oldSource);
        return opportunityFullDTO;
    }

    @NotNull
    private OpportunityDetailsOcdsDTO createNewDetails(OcdsRequest request, int opportunityId) {
        final OpportunityDetailsOcdsDTO newDetails = mapRequestToOcdsDetails(request);
        newDetails.setOpportunityId(opportunityId);
        opportunityDetailsOcdsRepository.insertOpportunityDetails(newDetails);
        return newDetails;
    }

    @Override
    protected EntityTypes supportedType() {
        return EntityTypes.OCDS;
    }

    @Override
    protected com.calvitra.nextgen.enums.EntitySource supportedSource() {
        return com.calvitra.nextgen.enums.EntitySource.FIND_A_TENDER;
    }

    @Override
    public void syncProposals(OpportunityFullDTO opportunityFullDTO,
                              String oldOpportunityType,
                              String oldOpportunitySource) {

        // valueOf throws IllegalArgumentException when a stored type or source string matches no
        // constant, and NullPointerException when it is null.
        ProposalDetailsRepository oldProposalDetailsRepository =
                proposalRepositoryFactory.getNextGenEntityRepository(
                        EntityTypes.valueOf(oldOpportunityType),
                        com.calvitra.nextgen.enums.EntitySource.valueOf(oldOpportunitySource));

        // try-with-resources closes the repository stream whether iteration completes or throws.
        try (Stream<ProposalFullDTO> stream =
                     oldProposalDetailsRepository.streamAllByOpportunity(opportunityFullDTO.getOpportunityDTO().getId())) {

            stream.forEach(proposal -> {
                // Proposals that the inherited isDifferentType reports as differing are converted
                // through changeProposalType, which receives the old source. All others are
                // updated in place from the opportunity.
                if (isDifferentType(proposal.getProposalDTO().getProposalType())) {
                    changeProposalType(proposal, opportunityFullDTO.getOpportunityDTO().getWorkspaceId(),
                            opportunityFullDTO.getOpportunityDTO().getId(), oldOpportunitySource);
                } else {
                    updateProposal(opportunityFullDTO, proposal);
                }
            });
        }
    }

    private void updateProposal(OpportunityFullDTO opportunityFullDTO, ProposalFullDTO proposal) {
        // Writes happen only when EntityUtils reports a change and syncOcdsProposal returns a
        // result. A null result skips both writes. When both writes happen, the base proposal row
        // is written before the OCDS details row.
        if (EntityUtils.isOcdsProposalChanged(opportunityFullDTO, proposal)) {
            ProposalFullDTO proposalFullDTO = EntityUtils.syncOcdsProposal(opportunityFullDTO, proposal);
            if (proposalFullDTO == null) return;
            proposalRepository.updateProposal(opportunityFullDTO.getOpportunityDTO().getWorkspaceId(),
                    proposalFullDTO.getProposalDTO());
            proposalDetailsOcdsRepository.updateProposalDetails(proposalFullDTO.getProposalDetailsDTO());
        }
    }


    /**
     * Null or blank input becomes null. Otherwise the value is cut to maxLength and then trimmed,
     * so leading spaces count against the limit and the result can be shorter. For example, with
     * maxLength 5, "  abcdefg" is cut to "  abc" and then trimmed to "abc".
     */
    private String truncateLength(int maxLength, String value) {
        if (value == null || value.isBlank()) {return null;}
        return (value.length() > maxLength ? value.substring(0, maxLength) : value).trim();
    }

    /**
     * A LocalDate becomes that day at 00:00 with no time zone attached; null stays null.
     */
    private static LocalDateTime toLocalDateTime(LocalDate date) {
        return date != null ? date.atStartOfDay() : null;
    }

    /**
     * Stores the given references without copying, so later changes to either DTO show up in the
     * returned object.
     */
    @NotNull
    private static OpportunityFullDTO buildOpportunityFullDTO(OpportunityDTO opportunityDTO,
                                                              OpportunityDetailsOcdsDTO details) {
        OpportunityFullDTO opportunityFullDTO = new OpportunityFullDTO();
        opportunityFullDTO.setOpportunityDTO(opportunityDTO);
        opportunityFullDTO.setOpportunityDetailsDTO(details);
        return opportunityFullDTO;
    }

}
