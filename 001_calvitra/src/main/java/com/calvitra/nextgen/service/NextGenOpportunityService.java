/*
 * Base for handlers that create and update opportunities, each bound to one type and source pair
 * through supportedType and supportedSource. The final updateOpportunity fixes the order of steps:
 * cast and verify the request, load the opportunity, reject it if missing or archived, check that
 * the title is unique for its source, and require a MANUAL source. It then hands off to
 * performUpdate when the type is unchanged, or to changeOpportunityType when it differs. The
 * type-change helpers turn stored type and source strings back into enums to pick detail
 * repositories from the factories.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityDetailsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base for opportunity creation/update handlers.
 * Each subclass handles one (EntityTypes, EntitySource) combination.
 *
 * @param <R> request type extending {@link EntityRequest}
 */
public abstract class NextGenOpportunityService<R extends EntityRequest> {

    /**
     * Message thrown by validateSource when the stored source is not MANUAL.
     */
    public static final String OPPORTUNITY_IS_NOT_A_MANUALLY_CREATED_OPPORTUNITY_CANNOT_UPDATE_IT = "Opportunity is not a manually created Opportunity. Cannot update it.";
    protected final OpportunityRepository opportunityRepository;
    private final ProposalRepository proposalRepository;
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;
    private final NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory;

    protected NextGenOpportunityService(OpportunityRepository opportunityRepository,
                                                   ProposalRepository proposalRepository,
                                                   NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                                   NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory) {
        this.opportunityRepository    = opportunityRepository;
        this.proposalRepository       = proposalRepository;
        this.proposalRepositoryFactory = proposalRepositoryFactory;
        this.opportunityRepositoryFactory= opportunityRepositoryFactory;
    }

    // -------------------------------------------------------------------------
    // Abstract contract
    // -------------------------------------------------------------------------

    /** The opportunity type this handler handles. */
    protected abstract EntityTypes supportedType();

    /** The source this handler handles. */
    protected abstract EntitySource supportedSource();

    /** Insert opportunity, get the opportunity ID. */
    public abstract int insertOpportunity(OpportunityFullDTO entity);

    /** Update opportunity and its type-specific details. */
    public abstract void updateOpportunity(OpportunityFullDTO entity);

    /**
     * Creates and persists a full opportunity for the given type.
     * Implemented by subclasses
     */
    public abstract OpportunityFullDTO createOpportunity(EntityRequest request, int workspaceId, String username)
            throws SQLException;
    /**
     * Change the opportunity type from the existing type to this handler's supported type.
     * Each subclass must implement the concrete insert/delete logic.
     */
    protected abstract OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, R request, int workspaceId)
            throws OpportunityException;

    /** Cast request to the handler's specific type. */
    protected abstract R castRequest(EntityRequest request);

    /** Verify request. Throws OpportunityException on invalid request. */
    protected abstract void verifyRequest(R request) throws OpportunityException;

    /** Perform the type-specific update (same type). */
    protected abstract OpportunityFullDTO performUpdate(R request, OpportunityDTO existing, int workspaceId)
            throws OpportunityException;

    /** Synchronise the opportunity's proposals with its details. */
    protected abstract void syncProposals(OpportunityFullDTO opportunity, String oldType, String oldSource);

    /**
     * Compares this handler's type, as text, with the stored string; the match is exact and
     * case-sensitive, so a value differing only in case counts as a different type.
     */
    protected boolean isDifferentType(String existingType) {
        return !this.supportedType().toString().equals(existingType);
    }

    protected OpportunityDTO findExistingOpportunity(int workspaceId, int opportunityId) {
        // An empty Optional becomes null, which updateOpportunity turns into the "Opportunity not
        // found." error.
        return opportunityRepository.getOpportunity(workspaceId, opportunityId).orElse(null);
    }

    protected void validateSource(OpportunityDTO existing) throws OpportunityException {
        String source = existing.getOpportunitySource();
        // Any source other than MANUAL, including null, is rejected.
        if (!EntitySource.MANUAL.toString().equals(source)) {
            throw new OpportunityException(OPPORTUNITY_IS_NOT_A_MANUALLY_CREATED_OPPORTUNITY_CANNOT_UPDATE_IT);
        }
    }

    protected void validateTitle(int workspaceId, Integer opportunityId, String title,
                                 com.calvitra.documentstore.db.enums.EntitySource source) {
        // With a null id (creation), any opportunity with the same title and source counts as a
        // clash. With an id, that opportunity is excluded, so an update that keeps its own title
        // passes.
        boolean exists = opportunityId == null
                ? opportunityRepository.findOpportunityByWorkspaceAndTitleAndSource(workspaceId, title, source).isPresent()
                : opportunityRepository.findOpportunityByWorkspaceIdAndTitleAndSourceAndIdNot(workspaceId, title, source, opportunityId).isPresent();

        if (exists) {
            // This is unchecked, unlike the OpportunityException thrown by the other checks, so
            // callers of updateOpportunity must handle it separately.
            throw new IllegalArgumentException(("The name \"" + title + "\" is already in use. Please enter a unique name to save this opportunity."));
        }
    }

    /**
     * Main entry point for updating an opportunity
     * Handles validation of request correctness, existence check, and source validation
     */
    public final OpportunityFullDTO updateOpportunity(EntityRequest entityRequest, int workspaceId)
            throws OpportunityException, SQLException {
        // castRequest must succeed before verifyRequest can check handler-specific fields.
        R request = castRequest(entityRequest);
        verifyRequest(request);
        int opportunityId = request.getId();

        OpportunityDTO existing = findExistingOpportunity(workspaceId, opportunityId);
        if (existing == null) {
            throw new OpportunityException("Opportunity not found.");
        }
        // Archived opportunities are rejected before the title and source checks, so the caller
        // sees the archive error rather than a name clash.
        if (existing.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
        }
        // Enum valueOf throws IllegalArgumentException if the stored source matches no constant.
        // The title check runs before validateSource, so a non-manual opportunity with a duplicate
        // title reports the name error first.
        validateTitle(workspaceId, opportunityId, request.getTitle(),
                com.calvitra.documentstore.db.enums.EntitySource.valueOf(existing.getOpportunitySource()));
        validateSource(existing);

        return isDifferentType(existing.getOpportunityType())
                ? changeOpportunityType(existing, request, workspaceId)
                : performUpdate(request, existing, workspaceId);
    }

    /**
     * Change the proposal type from the existing type to this handler's supported type:
     * creates the new proposal details and deletes the old ones.
     */
    protected void changeProposalType(ProposalFullDTO existing, int workspaceId, int opportunityId, String oldOpportunitySource) {
        // The old type must be read before setProposalType below mutates the same DTO, or the old
        // details repository would resolve to the new type.
        int    proposalId   = existing.getProposalDTO().getId();
        String oldType      = existing.getProposalDTO().getProposalType();

        // New details are created before the old ones are deleted, so the proposal never lacks a
        // details row between these steps.
        createProposalDetails(workspaceId, proposalId, opportunityId);
        // This is the same object held by existing, so the type change is visible through existing
        // as well.
        ProposalDTO updated = existing.getProposalDTO();
        updated.setProposalType(supportedType().toString());
        proposalRepository.updateProposal(workspaceId, updated);

        // The old repository is keyed by the proposal's previous type together with the
        // opportunity's source, parsed with enum valueOf, which throws for unknown strings.
        ProposalDetailsRepository oldDetailsRepo = proposalRepositoryFactory.getNextGenEntityRepository(EntityTypes.valueOf(oldType),
                EntitySource.valueOf(oldOpportunitySource));
        oldDetailsRepo.deleteProposalDetails(proposalId);
    }

    @NotNull
    private void createProposalDetails(int workspaceId, int proposalId, int opportunityId) {
        // Always resolved for this handler's own type and source pair, so the proposal gains the
        // details shape of the target type.
        ProposalDetailsRepository newDetailsRepo = proposalRepositoryFactory.getNextGenEntityRepository(supportedType(), supportedSource());
        newDetailsRepo.createProposalDetails(workspaceId, opportunityId, proposalId);
    }

    /**
     * Removes the opportunity's details for its previous type; the stored strings are parsed with
     * enum valueOf, so an unrecognised type or source throws before anything is deleted.
     */
    protected void deleteOldDetails(int opportunityId, String previousType, String opportunitySource) {
        OpportunityDetailsRepository oldDetailsRepo = opportunityRepositoryFactory
                .getNextGenEntityRepository(EntityTypes.valueOf(previousType), EntitySource.valueOf(opportunitySource));
        oldDetailsRepo.deleteByOpportunityId(opportunityId);
    }
}
