/*
 * Manages editor documents that belong to a proposal. It builds on the shared
 * DocumentEditorService base: the protected getters hand the base its collaborators, and the
 * association hook links each new document to the proposal and tags it as a proposal-writing type.
 * Create, upload and update first refuse archived proposals, look up the proposal's opportunity,
 * and settle on a title that is unique among proposal-writing documents of that proposal and
 * opportunity before saving. After a save, the stored NextgenDocument is reloaded to start
 * document analysis, its flow id is set on the returned DTO, and a user event and a workspace
 * activity are recorded. Reads and listings attach linked outline items, and deletion checks the
 * archive and lock rules.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.CreateProposalDocumentRequest;
import com.calvitra.nextgen.domain.UpdateProposalDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.service.DocumentQueueConsumer;
import com.calvitra.queue.service.DocumentQueueStatusService;
import com.calvitra.watchwords.repository.WatchWordListRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalDocumentEditorService extends DocumentEditorService {

    private final ContextManagerService contextManagerService;
    private final ProposalDocumentEditorLockService proposalDocumentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final ProposalDocsRepository proposalDocsRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final ProposalRepository proposalRepository;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocumentQueueConsumer documentQueueConsumer;
    private final WatchWordListRepository watchWordListRepository;

    @Lazy
    @Autowired
    private ProposalOutlineService proposalOutlineService;

    @Lazy
    @Autowired
    private DocumentEditorImageService documentEditorImageService;

    @Autowired
    private ProposalService proposalService;

    /**
     * The %s is filled with the document's updatedBy username, the user who holds the lock.
     */
    private static final String LOCK_DELETE_ERROR_MESSAGE = "Document is currently locked by %s and cannot be deleted";
    /**
     * This single-element type filter is shared by title de-duplication and listing, so only
     * PROPOSAL_WRITING documents count as siblings of a proposal document.
     */
    public static final List<String> DOCUMENT_TYPES = List.of(DocumentTypeEnum.PROPOSAL_WRITING.name());

    /**
     * Creates a document from editor markup. The HTML is cleaned first, so the stored content,
     * size, checksum and analysis input all come from the same cleaned string.
     */
    @Transactional
    public DocumentEditor createDocument(CreateProposalDocumentRequest request)
            throws IOException, SQLException, Docx4JException {
        proposalService.assertProposalNotArchived(request.getProposalId());

        int proposalId = request.getProposalId();

        int opportunityId = proposalRepository.getOpportunityIdForProposal(proposalId);
        String title = validateTitle(proposalId, opportunityId, request.getTitle());
        String cleanedHtml = DocumentEditorUtil.cleanXhtml(request.getHtml());
        // The size counts UTF-8 bytes, not characters: for example "é" counts as 2 and "a" as 1.
        long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);

        Context ctx = contextManagerService.getContext();
        // The bytes argument is null here because an editor-created document has only HTML and no
        // uploaded binary.
        DocumentEditor documentEditor = saveDocument(ctx.getUsername(), title, cleanedHtml, null, proposalId, fileSize, checksum,
                DocumentEditorSourceEnum.VT_EDITOR);

        // The saved document is read back by id so that analysis gets the persisted entity rather
        // than the DTO.
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        String flowId = startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument, proposalId, EntityTypeEnum.PROPOSAL, cleanedHtml);
        documentEditor.setFlowId(flowId);

        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.CREATE_DOC_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, null, null, 107);

        return documentEditor;
    }

    /**
     * Stores an uploaded document. The HTML is kept exactly as given, without cleanXhtml, and the
     * raw bytes are passed through; a null source falls back to VT_EDITOR.
     */
    @Transactional
    public DocumentEditor createUploadedDocument(int proposalId, String title, String html, byte[] bytes,
            DocumentEditorSourceEnum source) throws IOException, SQLException, Docx4JException {

        proposalService.assertProposalNotArchived(proposalId);

        int opportunityId = proposalRepository.getOpportunityIdForProposal(proposalId);
        String validatedTitle = validateTitle(proposalId, opportunityId, title);
        long fileSize = html.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(html);
        DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.VT_EDITOR;

        Context ctx = contextManagerService.getContext();
        DocumentEditor documentEditor = saveDocument(ctx.getUsername(), validatedTitle, html, bytes, proposalId, fileSize, checksum,
                resolvedSource);

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // The resolved source is passed on to analysis here, while createDocument uses the
        // overload without a source.
        String flowId = startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument, proposalId,
                EntityTypeEnum.PROPOSAL, html, resolvedSource);
        documentEditor.setFlowId(flowId);

        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.ADD_DOC_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, null, null, 105);

        return documentEditor;
    }

    /**
     * Adapts argument order for the base saveDocument, which expects proposalId after fileSize and
     * checksum.
     */
    private DocumentEditor saveDocument(String createdByUsername, String title, String cleanedHtml, byte[] bytes,
            int proposalId, long fileSize, String checksum, DocumentEditorSourceEnum source)
            throws IOException, Docx4JException {
        return super.saveDocument(createdByUsername, title, cleanedHtml, bytes, fileSize, checksum, proposalId, source);
    }

    /**
     * Updates a document's content. Membership is validated before the title is resolved, and
     * linked outline items are attached before analysis starts, so the returned DTO carries both
     * the flow id and the outline links.
     */
    @Transactional
    public DocumentEditor updateDocumentContent(UpdateProposalDocumentContentRequest request)
            throws SQLException, DocumentLockedException, IOException, Docx4JException {

        proposalService.assertProposalNotArchived(request.getProposalId());

        int proposalId = request.getProposalId();
        int opportunityId = proposalRepository.getOpportunityIdForProposal(proposalId);

        // This throws IllegalArgumentException if the document is not linked to this proposal and
        // opportunity in the current workspace, so no other workspace's document can be updated
        // through a proposal id.
        validateDocument(proposalId, request.getDocumentId());

        // The document being updated is excluded from the duplicate check, so saving under its
        // current title keeps that title instead of adding a suffix.
        String title = validateTitle(proposalId, opportunityId, request.getTitle(), request.getDocumentId());
        DocumentEditor documentEditor = updateDocumentContentCommon(request.getDocumentId(), title, request.getContent(),
                request.getVersionComment(), request.getWatchWordListId());

        appendLinkedItems(proposalId, documentEditor);

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        String flowId = startDocumentAnalysis(getContext().getUsername(), getContext().getWorkspaceId(), nextgenDocument,
                proposalId, EntityTypeEnum.PROPOSAL, request.getContent());
        documentEditor.setFlowId(flowId);

        Context ctx = contextManagerService.getContext();

        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.EDIT_DOC_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, null, null, 109);

        return documentEditor;
    }

    private String validateTitle(int proposalId, int opportunityId, String title) {
        return validateTitle(proposalId, opportunityId, title, null);
    }

    /**
     * Trims and validates the title through the base class, then checks it against the
     * proposal-writing documents of this proposal and its opportunity. If the title is taken, it
     * appends " (n)" starting at 2. For example, if "Plan" and "Plan (2)" both exist, the result
     * is "Plan (3)".
     */
    private String validateTitle(int proposalId, int opportunityId, String title, Integer excludeDocumentId) {
        String trimmedTitle = super.validateTitleCommon(title);

        List<Integer> opportunityAndProposalDocIds = proposalDocsRepository
                .findDocumentIdsByProposalIdAndOpportunityId(contextManagerService.getContext().getWorkspaceId(), proposalId, opportunityId);
        List<Integer> documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES,
                opportunityAndProposalDocIds);

        if (!hasDuplicateTitle(proposalId, documentEditorIds, trimmedTitle, excludeDocumentId)) {
            return trimmedTitle;
        }

        // At most 99 suffixed candidates, (2) through (100), are tried. If all of them are taken,
        // the IllegalStateException below is thrown.
        for (int suffix = 2; suffix <= 100; suffix++) {
            String candidate = trimmedTitle + " (" + suffix + ")";
            if (!hasDuplicateTitle(proposalId, documentEditorIds, candidate, excludeDocumentId)) {
                return candidate;
            }
        }

        throw new IllegalStateException("Unable to generate a unique document title for: " + trimmedTitle);
    }

    /**
     * Returns the document through the base lookup and then adds its linked outline items.
     */
    public DocumentEditor getDocument(int proposalId, int documentId) {
        DocumentEditor document = super.getDocumentCommon(proposalId, documentId);

        appendLinkedItems(proposalId, document);
        return document;
    }

    public List<DocumentEditor> getDocumentVersions(int proposalId, int documentId) {
        return super.getDocumentVersionsCommon(proposalId, documentId);
    }

    public DocumentEditor getDocumentVersion(int proposalId, int documentId, int versionId) {
        return super.getDocumentVersionCommon(proposalId, documentId, versionId);
    }

    /**
     * Runs two checks. The first confirms the document is linked to the proposal and its
     * opportunity in the current workspace; the second confirms the row still exists. Each failure
     * gives its own IllegalArgumentException message.
     */
    @Override
    protected NextgenDocument validateDocument(int proposalId, int documentId) {
        int opportunityId = proposalRepository.getOpportunityIdForProposal(proposalId);

        if (!proposalDocsRepository.documentIdExistsForProposalIdAndOpportunityId(contextManagerService.getContext().getWorkspaceId(), proposalId,
                opportunityId, documentId)) {
            throw new IllegalArgumentException(
                    "Document not found for entity: " + proposalId + ", document: " + documentId);
        }

        Optional<NextgenDocument> doc = nextgenDocumentRepository.findById(documentId);

        if (doc.isEmpty()) {
            throw new IllegalArgumentException(
                    "Document not found: " + documentId);
        }

        return doc.get();
    }

    /**
     * Narrows the document ids to those linked to the proposal or its opportunity, then to the
     * proposal-writing type, and lets the base class page over that id list.
     */
    public List<DocumentEditor> listDocuments(int proposalId, Integer page, Integer pageSize) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        int opportunityId = proposalRepository.getOpportunityIdForProposal(proposalId);
        List<Integer> opportunityAndProposalDocIds = proposalDocsRepository.findDocumentIdsByProposalIdAndOpportunityId(workspaceId, proposalId, opportunityId);
        List<Integer> documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES,
                opportunityAndProposalDocIds);
        List<DocumentEditor> documents = super.listDocumentsCommon(proposalId, page, pageSize, documentEditorIds);

        // This makes one outline lookup per document on the page.
        for (DocumentEditor document : documents) {
            appendLinkedItems(proposalId, document);
        }

        return documents;
    }

    /**
     * Failures here never propagate: any exception is logged as a warning, and the document gets
     * an empty list, so reads still succeed when the outline service fails.
     */
    private void appendLinkedItems(int proposalId, DocumentEditor document) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        try {
            List<LinkedOutlineItemDto> linkedItems = proposalOutlineService.getLinkedItems(OutlineOwnerType.PROPOSAL, proposalId, document.getId(), workspaceId);
            document.setLinkedOutlineItems(linkedItems);
        } catch (Exception e) {
            log.warn("Failed to fetch linked outline items for documentId={}, proposalId={}: {}", document.getId(), proposalId, e.getMessage());
            document.setLinkedOutlineItems(List.of());
        }
    }

    /**
     * Deletes a proposal document. The delete is scoped to the current workspace id.
     */
    @Transactional
    public void deleteNextgenDocument(int documentId) throws DocumentLockedException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The archive check runs only when the document maps to a proposal. A document with no
        // proposal link skips it.
        proposalDocsRepository.findProposalIdByDocumentId(workspaceId, documentId)
                .ifPresent(proposalService::assertProposalNotArchived);

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentId);

        // A null locked flag counts as unlocked. A locked document can still be deleted by the
        // user recorded in updatedBy; anyone else gets DocumentLockedException.
        if (Boolean.TRUE.equals(nextgenDocument.getLocked())
                && !Objects.equals(nextgenDocument.getUpdatedBy(), getContext().getUsername())) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, nextgenDocument.getUpdatedBy()));
        }

        getNextgenDocumentRepository().deleteProposalNextgenDocumentByIdAndWorkspaceId(documentId, workspaceId);
    }

    /**
     * These overrides supply the base class with this service's own injected collaborators, so the
     * shared logic runs against the proposal-specific lock service and repositories.
     */
    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected LockService getDocumentLockService() {
        return proposalDocumentEditorLockService;
    }

    @Override
    protected NextgenDocumentRepository getNextgenDocumentRepository() {
        return nextgenDocumentRepository;
    }

    @Override
    protected NextGenDocumentVersionRepository getNextGenDocumentVersionRepository() {
        return nextGenDocumentVersionRepository;
    }

    @Override
    protected DocumentQueueRepository getDocumentQueueRepository() {
        return documentQueueRepository;
    }

    @Override
    protected DocumentQueueStatusService getDocumentQueueStatusService() {
        return documentQueueStatusService;
    }

    @Override
    protected DocumentQueueNotificationService getDocumentQueueNotificationService() {
        return documentQueueNotificationService;
    }

    @Override
    protected DocumentQueueConsumer getDocumentQueueConsumer() {
        return documentQueueConsumer;
    }

    @Override
    protected DocumentEditorImageService getDocumentEditorImageService() {
        return documentEditorImageService;
    }

    @Override
    protected WatchWordListRepository getWatchWordListRepository() {
        return watchWordListRepository;
    }

    /**
     * Overrides the base hook. It writes two rows: one links the new document to the proposal in
     * the current workspace, and one records its PROPOSAL_WRITING type. That type row is what
     * makes the document appear in the type-filtered title checks and listings.
     */
    @Override
    protected void associateDocumentToEntity(int entityId, int newDocumentId) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        proposalDocsRepository.createSaveNewProposalDocs(workspaceId, entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(newDocumentId,
                DocumentTypeEnum.PROPOSAL_WRITING.name());
    }
}
