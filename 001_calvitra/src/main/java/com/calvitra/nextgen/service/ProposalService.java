/*
 * Manages the life of a proposal built from an opportunity in the current workspace. It starts
 * proposals, reads them, links documents, deletes them along with their reports and documents,
 * previews what a delete would remove, and archives or unarchives them. Most methods read the
 * workspace and username from ContextManagerService and pass that workspace to every repository
 * call. Starting a proposal inserts the proposal row first, because the details row and the kanban
 * position both need the generated ID. Type-specific details are read and written through a
 * repository that NextGenProposalRepositoryFactory picks from the proposal type and the
 * opportunity source. Each method that changes data ends by sending a user event and logging
 * workspace activity.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.Proposal;
import com.calvitra.documentstore.db.tables.pojos.ProposalKanbanPosition;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.ProposalDeleteCheckResponse;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalAlreadyExistsException;
import com.calvitra.nextgen.exception.ProposalNotArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.KanbanRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.repository.amendment.ProposalAmendmentRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Slf4j
public class ProposalService {

    private final ProposalRepository proposalRepository;
    private final ProposalAmendmentRepository proposalAmendmentRepository;
    private final ProposalDocsRepository proposalDocsRepository;
    private final KanbanRepository kanbanRepository;
    private final ProposalShreddingReportRepository proposalShreddingReportRepository;
    private final OpportunityRepository opportunityRepository;
    /**
     * Supplies the workspace ID and username. Every public method here except handleLinkToProposal
     * scopes its repository calls by the workspace this returns.
     */
    private final ContextManagerService contextManagerService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    /**
     * Returns the ProposalDetailsRepository for an entity type and opportunity source pair.
     * startProposal and getProposal both route the details row through it.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;

    /**
     * Starts a proposal for the specified opportunity.
     */
    @Transactional(rollbackFor = Exception.class)
    public int startProposal(int opportunityId) throws SQLException, ProposalAlreadyExistsException, OpportunityNotFoundException {
        // Because rollbackFor is Exception.class, checked exceptions such as SQLException and
        // ProposalAlreadyExistsException also roll back, so a failure after the proposal insert
        // undoes that insert. The opportunity is looked up here only to learn its type; the
        // two-argument overload fetches it again and also rejects archived opportunities.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        OpportunityDTO opportunityDTO = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunityDTO == null) {
            throw new OpportunityNotFoundException("Opportunity ID=" + opportunityId + " not found for workspace ID=" + workspaceId);
        }

        // valueOf needs the stored opportunity type to match an EntityTypes constant exactly.
        // Otherwise it throws IllegalArgumentException before anything is written.
        EntityTypes entityType = EntityTypes.valueOf(opportunityDTO.getOpportunityType());
        // The overload is called directly on this object, so it runs inside the transaction
        // already opened for this method.
        return startProposal(opportunityId, entityType);
    }

    /**
     * The entity type decides both the stored proposal type and which details repository receives
     * the new details row.
     */
    protected int startProposal(int opportunityId, EntityTypes entityType)
            throws SQLException, ProposalAlreadyExistsException, OpportunityNotFoundException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String workspaceUsername = contextManagerService.getContext().getUsername();
        // The duplicate check runs first. An existing proposal for this opportunity therefore
        // fails with ProposalAlreadyExistsException even if the opportunity has since been
        // archived.
        validateProposalDoesNotExist(workspaceId, opportunityId);
        OpportunityDTO opportunityDTO = validateOpportunityIsNotArchived(workspaceId, opportunityId);

        Proposal proposal = buildProposal(workspaceId, opportunityDTO, workspaceUsername, entityType);
        // This returns the generated proposal ID. The details row and the kanban position below
        // both need that ID, so this insert must come before them.
        int proposalId = proposalRepository.startProposal(proposal);

        // The opportunity source must also match an EntitySource constant by name. Together with
        // entityType it selects the details repository.
        EntitySource entitySource = EntitySource.valueOf(opportunityDTO.getOpportunitySource());
        ProposalDetailsRepository proposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(entityType, entitySource);
        proposalDetailsRepository.createProposalDetails(workspaceId, opportunityId, proposalId);

        // Add the proposal to the first kanban column (if it exists)
        addProposalToKanbanBoard(workspaceId, proposalId);

        // The event and activity log come after all writes, so a step that throws earlier sends no
        // event.
        intercomService.sendUserEvent(workspaceUsername, IntercomEvents.OPPORTUNITY_TO_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, workspaceUsername, null, null, null, 101);

        return proposalId;
    }

    private void validateProposalDoesNotExist(final int workspaceId, final int opportunityId) throws ProposalAlreadyExistsException {
        // Enforces one proposal per opportunity per workspace, checked before any insert.
        if (this.proposalRepository.proposalExists(workspaceId, opportunityId)) {
            throw new ProposalAlreadyExistsException("A proposal with the same opportunity ID and workspace ID already exists");
        }
    }

    /**
     * Validates that the opportunity exists within the workspace and has not been archived.
     *
     * @throws EntityIsArchivedException if the opportunity exists but has been archived.
     */
    private OpportunityDTO validateOpportunityIsNotArchived(int workspaceId, int opportunityId) throws OpportunityNotFoundException {
        // The lookup includes archived rows, so an archived opportunity is reported as archived
        // rather than as not found.
        OpportunityDTO opportunityDTO = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunityDTO == null) {
            throw new OpportunityNotFoundException("Opportunity ID=" + opportunityId + " not found for workspace ID=" + workspaceId);
        } else if (opportunityDTO.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
        }
        return opportunityDTO;
    }

    /**
     * Adds a newly created proposal to the first kanban column.
     * If no columns exist, logs a warning but doesn't throw an exception.
     */
    private void addProposalToKanbanBoard(int workspaceId, int proposalId) {
        // Get all columns for the workspace
        List<KanbanColumns> columns = kanbanRepository.getKanbanColumnsByWorkspaceId(workspaceId);

        // With no columns the proposal is still created, just without a board position. The
        // warning lets startProposal finish without failing.
        if (columns.isEmpty()) {
            log.warn("No kanban columns found for workspace ID={}. Proposal ID={} will not be added to a kanban board.",
                    workspaceId, proposalId);
            return;
        }

        // Get the first column
        int firstColumnId = columns.get(0).getId();

        // Get the highest position in the first column and add 1
        int highestPosition = kanbanRepository.getHighestPositionInColumn(firstColumnId);

        // Create the proposal kanban position record
        ProposalKanbanPosition proposalKanbanPosition = new ProposalKanbanPosition();
        // The column is element 0 of the list in the repository's order. The proposal's status was
        // set earlier from getFirstColumnName, which is a separate query.
        proposalKanbanPosition.setProposalId(proposalId);
        proposalKanbanPosition.setColumnId(firstColumnId);
        // The new proposal goes to the bottom of the first column. If the highest position there
        // is 4, it is stored at 5.
        proposalKanbanPosition.setPosition(highestPosition + 1);
        // The move time is a LocalDateTime without an offset, unlike startedDate, which is an
        // OffsetDateTime.
        proposalKanbanPosition.setMovedAt(LocalDateTime.now());

        // Add the proposal to the first column
        kanbanRepository.addProposalToColumn(proposalKanbanPosition);
        log.info("Added proposal ID={} to kanban column ID={} at position={}", proposalId, firstColumnId, highestPosition + 1);
    }

    /**
     * Fills only the core proposal columns. Type-specific details are stored separately once the
     * insert has returned an ID.
     */
    private Proposal buildProposal(int workspaceId, OpportunityDTO opportunity, String username, EntityTypes type) {
        Proposal proposal = new Proposal();
        proposal.setWorkspaceId(workspaceId);
        proposal.setOpportunityId(opportunity.getId());
        proposal.setStartedBy(username);
        proposal.setStartedDate(OffsetDateTime.now());

        // Set the initial status from the first column in the kanban board
        String initialStatus = this.kanbanRepository.getFirstColumnName(workspaceId);
        // The status is the name of the first kanban column, queried before the proposal row is
        // inserted.
        proposal.setStatus(initialStatus);

        // Converts between the two enums by constant name, so each EntityTypes value used here
        // needs an EntityType constant with the same name.
        proposal.setProposalType(EntityType.valueOf(type.toString()));
        // Title and description are copied from the opportunity when the proposal starts; later
        // edits to the opportunity are not applied by this code.
        proposal.setTitle(opportunity.getTitle());
        proposal.setDescription(opportunity.getDescription());
        return proposal;
    }

    /**
     * Retrieves the proposal details for the given ID.
     *
     * @param proposalId The ID of the proposal to fetch.
     * @return ProposalFullDTO
     * @throws SQLException If an error occurs during the retrieval.
     */
    public ProposalFullDTO getProposal(int proposalId) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        ProposalFullDTO proposalFullDTO = proposalRepository.getProposal(workspaceId, proposalId);

        // A missing opportunity is raised as an SQLException with the message below.
        OpportunityDTO opportunityDTO = opportunityRepository.getOpportunity(workspaceId, proposalFullDTO.getProposalDTO().getOpportunityId())
                .orElseThrow(() -> new SQLException("Tracked opportunity not found"));
        // The opportunity must be attached before the repository lookup below, because that lookup
        // reads the source from proposalFullDTO.
        proposalFullDTO.setOpportunityDTO(opportunityDTO);

        ProposalDetailsRepository proposalDetailsRepository = proposalRepositoryFactory.getNextGenEntityRepository(
            EntityTypes.valueOf(proposalFullDTO.getProposalDTO().getProposalType()),
            EntitySource.valueOf(proposalFullDTO.getOpportunityDTO().getOpportunitySource()));
        // Details come from the repository chosen for this type and source, keyed by workspace and
        // proposal ID.
        proposalFullDTO.setProposalDetailsDTO(proposalDetailsRepository.getProposalDetails(workspaceId, proposalId));

        return proposalFullDTO;
    }

    /**
     * Handles the linking of a Proposal document to the specific proposalId
     * @param proposalId The ID of the proposal to fetch.
     * @param workspaceId The workspaceId of the proposal.
     * @param nextgenDocument - The NextgenDocument
     */
    public void handleLinkToProposal(Integer proposalId, Integer workspaceId, NextgenDocument nextgenDocument) {
        // Only the first matching proposal is linked. If none matches, an error is logged and the
        // call returns normally, leaving the document unlinked. The workspace comes from the
        // argument here, not from the request context.
        proposalRepository.findByProposalIdAndWorkspace(proposalId, workspaceId)
                .stream()
                .findFirst().ifPresentOrElse(proposal -> proposalDocsRepository.createProposalDocumentLink(proposal.getId(), nextgenDocument.getId()),
                        () -> log.error("No proposal found for proposalId: {} and workspaceId: {}", proposalId, workspaceId));
    }

    /**
     * Deletes a proposal together with its amendment reports, shredding reports and proposal-only documents.
     *
     * @param proposalId                      The ID of the proposal to delete.
     * @return true if the proposal was deleted
     * @throws SQLException If an error occurs during proposal deletion or cleanup.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteProposal(int proposalId) throws SQLException {
        // The whole deletion runs in one transaction with rollbackFor set to Exception.class, so
        // an SQLException from any step undoes the child deletions already made.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();

        // Children are removed before the proposal row, in this order: amendment reports,
        // shredding reports, then the proposal's documents.
        deleteAmendments(workspaceId, proposalId);
        deleteShredding(workspaceId, proposalId);
        deleteDocuments(workspaceId, proposalId);

        // Returns false when no row matched, for example for an unknown ID or one from another
        // workspace. The child steps above have still run.
        boolean deleted = proposalRepository.deleteProposal(workspaceId, proposalId);

        if (deleted) {
            log.info("Deleted proposal with ID={} for workspaceId={}", proposalId, workspaceId);
        } else {
            log.warn("No proposal deleted for ID={} and workspaceId={}", proposalId, workspaceId);
        }

        // The event and activity log are sent whether or not a row was deleted.
        this.intercomService.sendUserEvent(context.getUsername(), IntercomEvents.DELETE_PROPOSAL.toString(), new Date());
        this.workspaceActivityService.logWorkspaceActivity(workspaceId, context.getUsername(), null, null, null, 122);

        return deleted;
    }

    private void deleteAmendments(int workspaceId, int proposalId) {
        List<Integer> amendmentReportIds = proposalAmendmentRepository.fetchAmendmentReportIdsByProposal(workspaceId, proposalId);

        // An empty list skips the delete call entirely. The shredding and document steps below
        // follow the same pattern.
        if (!amendmentReportIds.isEmpty()) {
            log.info("Deleting {} amendment report(s) linked to proposalId={} (workspaceId={})",
                    amendmentReportIds.size(), proposalId, workspaceId);
            proposalAmendmentRepository.deleteAmendmentReportsByIds(workspaceId, amendmentReportIds);
        }
    }

    private void deleteShredding(int workspaceId, int proposalId) {
        List<Integer> shreddingReportIds = proposalShreddingReportRepository.fetchShreddingReportIdsByProposal(workspaceId, proposalId);

        if (!shreddingReportIds.isEmpty()) {
            log.info("Deleting {} shredding report(s) linked to proposalId={} (workspaceId={})",
                    shreddingReportIds.size(), proposalId, workspaceId);
            proposalShreddingReportRepository.deleteShreddingReportsByIds(workspaceId, shreddingReportIds);
        }
    }

    private void deleteDocuments(int workspaceId, int proposalId) {
        // Only the IDs returned by fetchProposalOnlyDocumentIds are deleted; any other documents
        // linked to the proposal stay in place.
        List<Integer> nextgenDocIds = proposalDocsRepository.fetchProposalOnlyDocumentIds(workspaceId, proposalId);

        if (!nextgenDocIds.isEmpty()) {
            log.info("Deleting {} nextgen document(s) linked to proposalId={} (workspaceId={})",
                    nextgenDocIds.size(), proposalId, workspaceId);
            nextgenDocumentRepository.deleteNextgenDocumentsByIdsAndWorkspace(workspaceId, nextgenDocIds);
        }
    }

    /**
     * Checks the proposal to see if it can be deleted fully or in-part
     *
     * @param id The ID of the proposal.
     * @return ProposalDeleteCheckResponse
     */
    public ProposalDeleteCheckResponse checkProposalDelete(int id) {
        // A read-only preview of what deleteProposal would touch; nothing is removed.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        ProposalFullDTO proposal = proposalRepository.getFullProposal(workspaceId, id);
        var opportunity = proposal.getOpportunityDTO();
        // Documents are gathered by the proposal's opportunity ID, whereas the deletion step asks
        // for proposal-only documents by proposal ID.
        List<com.calvitra.nextgen.dto.NextgenDocument> docs = getDocs(workspaceId, opportunity.getId());
        // Only LOCAL and VT_EDITOR sources are counted; documents with any other source appear in
        // neither figure. For documents with sources LOCAL, LOCAL, VT_EDITOR and one other, the
        // result is 2 local and 1 user-created.
        long localDocs = countDocsBySource(docs, FileSourceEnum.LOCAL.name());
        long editorDocs = countDocsBySource(docs, FileSourceEnum.VT_EDITOR.name());

        // These counts use the same ID queries as deleteShredding and deleteAmendments, so they
        // match what a delete would remove.
        int shredCount = getShredCount(workspaceId, id);
        int amendmentReportCount = getAmendmentReportCount(workspaceId, id);

        // The long document counts are cast down to fit the response's int fields.
        return ProposalDeleteCheckResponse.builder()
                .localDocumentCount((int) localDocs)
                .userCreatedDocs((int) editorDocs)
                .shredCount(shredCount)
                .amendmentReportCount(amendmentReportCount)
                .build();
    }

    /**
     * Fetches all proposal documents related to a specific opportunity.
     *
     * @param workspaceId The ID of the workspace.
     * @param opportunityId  The ID of the opportunity.
     * @return a list of NextgenDocument objects.
     */
    private List<com.calvitra.nextgen.dto.NextgenDocument> getDocs(int workspaceId, int opportunityId) {
        return nextgenDocumentRepository.findProposalDocumentsByWorkspaceAndOpportunityId(workspaceId, opportunityId);
    }

    /** Get the number of amendment reports for a specific proposal */
    private int getAmendmentReportCount(int workspaceId, int id) {
        List<Integer> compareReports = proposalAmendmentRepository.fetchAmendmentReportIdsByProposal(workspaceId, id);
        return compareReports.size();
    }

    /** Get the number of shredded reports for a specific proposal */
    private int getShredCount(int workspaceId, int id) {
        List<Integer> shredReports = proposalShreddingReportRepository.fetchShreddingReportIdsByProposal(workspaceId, id);
        return shredReports.size();
    }

    /** Counts the number of NextGen documents that match the given source. */
    private long countDocsBySource(List<com.calvitra.nextgen.dto.NextgenDocument> docs, String source) {
        // Calling equals on source keeps a document with a null source from throwing; that
        // document is simply not counted.
        return docs.stream()
                .filter(doc -> source.equals(doc.getSource()))
                .count();
    }

    /**
     * Archives a Proposal without hard-deleting any linked documents, Draftre reports, or Amendre reports.
     *
     * @throws ProposalAlreadyArchivedException if the proposal is already archived.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ProposalDTO archiveProposal(int proposalId)
            throws ProposalNotFoundException, ProposalAlreadyArchivedException, SQLException {
        // With rollbackFor set to SQLException.class, the transaction rolls back on SQLException
        // as well as on unchecked exceptions. The two proposal exceptions are thrown before any
        // write.
        Context ctx = contextManagerService.getContext();
        int workspaceId = ctx.getWorkspaceId();
        String username = ctx.getUsername();

        // The lookup includes archived proposals, so a second archive call reaches the
        // ProposalAlreadyArchivedException check rather than a not-found error.
        ProposalDTO proposal = findAndValidateProposal(proposalId);

        if (proposal.getArchivedAt() != null) {
            throw new ProposalAlreadyArchivedException(proposalId);
        }

        proposalRepository.archiveProposal(workspaceId, proposalId, username);
        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 129);

        // Returns the DTO read before the archive call; no fresh read is made after the update.
        return proposal;
    }

    @Transactional(rollbackFor = SQLException.class)
    public ProposalDTO unarchiveProposal(int proposalId)
            throws ProposalNotFoundException, ProposalNotArchivedException, SQLException {
        Context ctx = contextManagerService.getContext();
        int workspaceId = ctx.getWorkspaceId();
        String username = ctx.getUsername();

        // Uses the same lookup as archiveProposal. A proposal that is not archived fails with
        // ProposalNotArchivedException before any write.
        ProposalDTO proposal = findAndValidateProposal(proposalId);

        if (proposal.getArchivedAt() == null) {
            throw new ProposalNotArchivedException(proposalId);
        }

        proposalRepository.unarchiveProposal(workspaceId, proposalId);
        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 130);

        return proposal;
    }

    /**
     * Asserts that the given proposal is not archived; throws {@link EntityIsArchivedException} if it is.
     */
    public void assertProposalNotArchived(int proposalId) {
        // Unlike findAndValidateProposal, a missing proposal passes silently here; only an
        // existing archived proposal throws.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        ProposalDTO proposal = proposalRepository.findByIdIncludingArchived(workspaceId, proposalId);
        if (proposal != null && proposal.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.PROPOSAL, proposalId);
        }
    }

    private ProposalDTO findAndValidateProposal(int proposalId) throws ProposalNotFoundException {
        Context ctx = contextManagerService.getContext();
        int workspaceId = ctx.getWorkspaceId();
        // Finds archived and active proposals alike, so each caller decides which archived state
        // it accepts.
        ProposalDTO proposal = proposalRepository.findByIdIncludingArchived(workspaceId, proposalId);
        if (proposal == null) {
            throw new ProposalNotFoundException("Proposal " + proposalId + " not found");
        }
        return proposal;
    }

    /**
     * Returns all archived proposals for the current workspace.
     */
    public List<ProposalListItem> getArchivedProposals() {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The list is ordered by started date, newest first, as requested from the repository.
        return proposalRepository.getProposalsForListViewArchived(workspaceId, "startedDate", "DESC");
    }
}
