/*
 * eBuy plug-in for the generic NextGenOpportunityService, serving US_GOV_CON opportunities from
 * the EBUY source and narrowing requests to EbuyRequest. The base class drives the update flow
 * through the validation and update hooks overridden here. Only updates of existing eBuy details
 * are supported, while create and type change always throw. An update overwrites the eBuy detail
 * fields from the request, saves them and then syncs every proposal linked to the opportunity.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyRequest;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsEbuyRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.service.NextGenOpportunityService;
import com.calvitra.nextgen.util.EntityUtils;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpportunityDetailsEbuyService extends NextGenOpportunityService<EbuyRequest> {

    private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;
    private final ProposalDetailsEbuyRepository proposalDetailsEbuyRepository;
    /**
     * Also passed to the superclass, but kept here because syncProposals uses it to pick the
     * proposal repository.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;

    public OpportunityDetailsEbuyService(OpportunityRepository opportunityRepository,
                                         ProposalRepository proposalRepository,
                                         NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                         NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory,
                                         OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository,
                                         ProposalDetailsEbuyRepository proposalDetailsEbuyRepository) {
        super(opportunityRepository, proposalRepository, proposalRepositoryFactory, opportunityRepositoryFactory);
        this.opportunityDetailsEbuyRepository = opportunityDetailsEbuyRepository;
        this.proposalDetailsEbuyRepository = proposalDetailsEbuyRepository;
        this.proposalRepositoryFactory = proposalRepositoryFactory;
    }

    @Override
    protected EntityTypes supportedType() {
        return EntityTypes.US_GOV_CON;
    }

    @Override
    protected EntitySource supportedSource() {
        return EntitySource.EBUY;
    }

    @Override
    protected EbuyRequest castRequest(EntityRequest request) {
        // A plain cast, which throws ClassCastException if any request type other than EbuyRequest
        // arrives here.
        return (EbuyRequest) request;
    }

    @Override
    protected void verifyRequest(EbuyRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (request.getId() == null) {
            throw new IllegalArgumentException("Opportunity id is required");
        }
    }

    @Override
    protected void validateSource(OpportunityDTO existing) throws OpportunityException {
        // Compares the stored source string with the EBUY name, so opportunities from other
        // sources cannot be changed through this service.
        if (!EntitySource.EBUY.toString().equals(existing.getOpportunitySource())) {
            throw new OpportunityException("Opportunity is not an eBuy opportunity. Cannot update it.");
        }
    }

    // eBuy opportunities skip title validation.
    @Override
    protected void validateTitle(int workspaceId, Integer opportunityId, String title,
                                 com.calvitra.documentstore.db.enums.EntitySource source) {
    }

    /**
     * Details are looked up by workspace and opportunity id, so a missing row, or one in another
     * workspace, throws before anything is written. Only the details are saved here, and the
     * result pairs the existing DTO unchanged with the updated details.
     */
    @Override
    @Transactional
    public OpportunityFullDTO performUpdate(EbuyRequest request, OpportunityDTO existing, int workspaceId) throws OpportunityException {
        OpportunityDetailsEbuyDTO existingDetails = opportunityDetailsEbuyRepository
                .getOpportunityDetailsByOpportunityId(workspaceId, request.getId())
                .orElseThrow(() -> new OpportunityException("eBuy opportunity details not found"));

        // Acts as a full replacement rather than a patch, because each listed field takes the
        // request's value even when that value is null.
        applyRequestToDetails(request, existingDetails);
        opportunityDetailsEbuyRepository.updateOpportunityDetails(existingDetails);

        OpportunityFullDTO result = new OpportunityFullDTO();
        result.setOpportunityDTO(existing);
        result.setOpportunityDetailsDTO(existingDetails);

        // The current type and source are passed as the "old" ones, since changeOpportunityType
        // always refuses a type change.
        syncProposals(result, existing.getOpportunityType(), existing.getOpportunitySource());
        return result;
    }

    private void applyRequestToDetails(EbuyRequest request, OpportunityDetailsEbuyDTO details) {
        details.setUPiid(request.getUPiid());
        details.setFollowOnRequirement(request.getFollowOnRequirement());
        details.setPreviousRfiInfo(request.getPreviousRfiInfo());
        details.setContractType(request.getContractType());
        details.setDelivery(request.getDelivery());
        details.setAwardMethod(request.getAwardMethod());
        details.setCategory(request.getCategory());
        details.setContactEmail(request.getContactEmail());
        details.setContactName(request.getContactName());
        details.setContactPhone(request.getContactPhone());
        details.setValue(request.getValue());
        details.setCompetitionType(request.getCompetitionType());
        details.setNaicsCode(request.getNaicsCode());
        details.setContractVehicle(request.getContractVehicle());
        // An ISO date such as yyyy-MM-dd becomes midnight of that day, null or blank gives null,
        // and any other format makes LocalDate.parse throw, which aborts the update.
        details.setQaDeadline(request.getQaDeadline() != null && !request.getQaDeadline().isBlank()
                ? LocalDate.parse(request.getQaDeadline()).atStartOfDay()
                : null);
    }

    @Override
    public void syncProposals(OpportunityFullDTO opportunityFullDTO, String oldOpportunityType, String oldOpportunitySource) {
        // The repository is picked with Enum.valueOf on the stored strings, which throws for a
        // name that matches no constant.
        ProposalDetailsRepository proposalDetailsRepository = proposalRepositoryFactory
                .getNextGenEntityRepository(EntityTypes.valueOf(oldOpportunityType), EntitySource.valueOf(oldOpportunitySource));

        // try-with-resources closes the stream, and any resource behind it, even when a proposal
        // update throws.
        try (Stream<ProposalFullDTO> stream =
                     proposalDetailsRepository.streamAllByOpportunity(opportunityFullDTO.getOpportunityDTO().getId())) {
            stream.forEach(proposal -> {
                // Proposals flagged by the base class's isDifferentType are converted; all others
                // are only refreshed.
                if (isDifferentType(proposal.getProposalDTO().getProposalType())) {
                    changeProposalType(proposal, opportunityFullDTO.getOpportunityDTO().getWorkspaceId(),
                            opportunityFullDTO.getOpportunityDTO().getId(), oldOpportunitySource);
                } else {
                    updateProposalIfChanged(opportunityFullDTO, proposal);
                }
            });
        }
    }

    private void updateProposalIfChanged(OpportunityFullDTO opportunityFullDTO, ProposalFullDTO proposal) {
        // Writes only when the eBuy fields differ, and skips the write if the sync returns null.
        // Only the proposal's details row is updated, not the proposal itself.
        if (EntityUtils.isEbuyProposalChanged(opportunityFullDTO, proposal)) {
            ProposalFullDTO updated = EntityUtils.syncEbuyProposal(opportunityFullDTO, proposal);
            if (updated == null) return;
            proposalDetailsEbuyRepository.updateProposalDetails(updated.getProposalDetailsDTO());
        }
    }

    @Override
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        // Delegates straight to the eBuy repository, which stores the opportunity and its eBuy
        // details together.
        return opportunityDetailsEbuyRepository.insertOpportunity(opportunityFullDTO);
    }

    @Override
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
        opportunityDetailsEbuyRepository.updateOpportunity(opportunityFullDTO);
    }

    @Override
    public OpportunityFullDTO createOpportunity(EntityRequest entityRequest, int workspaceId, String userName) throws SQLException {
        // Always throws, because eBuy opportunities are created through the tracking flow instead.
        throw new UnsupportedOperationException("eBuy opportunities cannot be created through this endpoint");
    }

    @Override
    protected OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, EbuyRequest request, int workspaceId) {
        throw new UnsupportedOperationException("eBuy opportunity type cannot be changed");
    }
}
