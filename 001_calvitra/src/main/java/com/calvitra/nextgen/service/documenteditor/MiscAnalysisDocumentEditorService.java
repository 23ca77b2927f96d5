/*
 * Manages editor documents attached to a misc analysis in the caller's workspace: creating them
 * from editor HTML or uploads, updating content, listing by document type, reading versions and
 * deleting. Each create or update path first checks that the analysis exists and that the title is
 * unique among its sibling documents. It then saves through the base class, re-reads the stored
 * row and starts document analysis, recording the returned flow id on the result. The workspace id
 * is read from the context manager on every call, so every repository lookup here is scoped to it.
 * The protected getters hand this class's collaborators to the base class, and
 * associateDocumentToEntity links a new document to its analysis and tags it as RESEARCH.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.domain.CreateMiscAnalysisDocumentRequest;
import com.calvitra.nextgen.domain.UpdateMiscAnalysisDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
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
public class MiscAnalysisDocumentEditorService extends DocumentEditorService {

    private final ContextManagerService contextManagerService;
    private final MiscAnalysisDocumentEditorLockService miscAnalysisDocumentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final MiscAnalysisRepository miscAnalysisRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocumentQueueConsumer documentQueueConsumer;
    private final WatchWordListRepository watchWordListRepository;

    @Lazy
    @Autowired
    private DocumentEditorImageService documentEditorImageService;

    @Lazy
    @Autowired
    private ProposalOutlineService proposalOutlineService;

    /**
     * The %s receives the updatedBy value of the locked document, which is the user holding the
     * lock.
     */
    private static final String LOCK_DELETE_ERROR_MESSAGE = "Document is currently locked by %s and cannot be deleted";

    /**
     * Both editor types share one title namespace and one full listing; these two type names
     * filter an analysis's linked document ids.
     */
    public static final List<String> DOCUMENT_TYPES = List.of(
            DocumentTypeEnum.RESEARCH.name(),
            DocumentTypeEnum.PROPOSAL_WRITING.name()
    );

    private static final List<String> RESEARCH_DOCUMENT_TYPES = List.of(
        DocumentTypeEnum.RESEARCH.name()
    );

    private static final List<String> PROPOSAL_WRITING_DOCUMENT_TYPES = List.of(
        DocumentTypeEnum.PROPOSAL_WRITING.name()
    );

    /**
     * Editor path: the HTML is cleaned before its size and checksum are taken, so both describe
     * exactly the stored content.
     */
    @Transactional
    public DocumentEditor createDocument(CreateMiscAnalysisDocumentRequest request)
            throws IOException, SQLException, Docx4JException {

        int miscAnalysisId = request.getMiscAnalysisId();
        validateMiscAnalysisExists(miscAnalysisId);

        String title = validateTitle(miscAnalysisId, request.getTitle());

        String cleanedHtml = DocumentEditorUtil.cleanXhtml(request.getHtml());
        // Size is counted in UTF-8 bytes, not characters; for example "café" is 4 characters but 5
        // bytes, because "é" encodes as two bytes.
        long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);

        Context ctx = contextManagerService.getContext();
        // No original file bytes exist for editor-created documents, so null is passed for the
        // bytes argument.
        DocumentEditor documentEditor = saveDocument(
                ctx.getUsername(),
                title,
                cleanedHtml,
                null,
                miscAnalysisId,
                fileSize,
                checksum,
                DocumentEditorSourceEnum.VT_EDITOR);

        // The stored row is re-read by the new id because the analysis start needs the persisted
        // NextgenDocument, not the DTO.
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(
                ctx.getUsername(),
                ctx.getWorkspaceId(),
                nextgenDocument,
                miscAnalysisId,
                EntityTypeEnum.MISC_ANALYSIS,
                cleanedHtml));

        return documentEditor;
    }

    /**
     * Same steps as createDocument, except the type is switched to PROPOSAL_WRITING before the row
     * is re-read and analysis starts, so analysis sees the final type.
     */
    @Transactional
    public DocumentEditor createProposalWritingDocument(CreateMiscAnalysisDocumentRequest request)
            throws IOException, SQLException, Docx4JException {

        int miscAnalysisId = request.getMiscAnalysisId();
        validateMiscAnalysisExists(miscAnalysisId);

        String title = validateTitle(miscAnalysisId, request.getTitle());

        String cleanedHtml = DocumentEditorUtil.cleanXhtml(request.getHtml());
        long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);

        Context ctx = contextManagerService.getContext();
        DocumentEditor documentEditor = saveDocument(
                ctx.getUsername(),
                title,
                cleanedHtml,
                null,
                miscAnalysisId,
                fileSize,
                checksum,
                DocumentEditorSourceEnum.VT_EDITOR);

        nextGenDocumentTypesService.updateDocumentType(
                documentEditor.getId(),
                DocumentTypeEnum.PROPOSAL_WRITING.name());

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(
                ctx.getUsername(),
                ctx.getWorkspaceId(),
                nextgenDocument,
                miscAnalysisId,
                EntityTypeEnum.MISC_ANALYSIS,
                cleanedHtml));

        return documentEditor;
    }

    /**
     * Upload entry point for research documents; the source is fixed to VT_EDITOR and the document
     * keeps the type assigned on save.
     */
    @Transactional
    public DocumentEditor createUploadedDocument(int miscAnalysisId, String title, String html, byte[] bytes)
            throws IOException, SQLException, Docx4JException {
        return doCreateUploadedDocument(miscAnalysisId, title, html, bytes, DocumentEditorSourceEnum.VT_EDITOR);
    }

    /**
     * Unlike createProposalWritingDocument, the type is changed only after
     * doCreateUploadedDocument has already started analysis, so analysis runs while the row still
     * has its saved type.
     */
    @Transactional
    public DocumentEditor createUploadedProposalWritingDocument(
            int miscAnalysisId, String title, String html, byte[] bytes, DocumentEditorSourceEnum source)
            throws IOException, SQLException, Docx4JException {
        DocumentEditor documentEditor =
                doCreateUploadedDocument(miscAnalysisId, title, html, bytes, source);
        nextGenDocumentTypesService.updateDocumentType(
                documentEditor.getId(), DocumentTypeEnum.PROPOSAL_WRITING.name());
        return documentEditor;
    }

    /**
     * Shared upload path: the HTML is stored and analysed as given, with no cleanXhtml step, and
     * the original file bytes are saved alongside it.
     */
    private DocumentEditor doCreateUploadedDocument(
            int miscAnalysisId, String title, String html, byte[] bytes, DocumentEditorSourceEnum source)
            throws IOException, SQLException, Docx4JException {

        validateMiscAnalysisExists(miscAnalysisId);

        String validatedTitle = validateTitle(miscAnalysisId, title);

        long fileSize = html.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(html);

        // A null source falls back to VT_EDITOR; the resolved value is used both for saving and
        // for starting analysis, so the two always agree.
        DocumentEditorSourceEnum resolvedSource = source != null ? source : DocumentEditorSourceEnum.VT_EDITOR;

        Context ctx = contextManagerService.getContext();
        DocumentEditor documentEditor = saveDocument(
                ctx.getUsername(),
                validatedTitle,
                html,
                bytes,
                miscAnalysisId,
                fileSize,
                checksum,
                resolvedSource);

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // This overload of startDocumentAnalysis also takes the source, unlike the editor creation
        // paths, which call it without one.
        documentEditor.setFlowId(startDocumentAnalysis(
                ctx.getUsername(),
                ctx.getWorkspaceId(),
                nextgenDocument,
                miscAnalysisId,
                EntityTypeEnum.MISC_ANALYSIS,
                html,
                resolvedSource));

        return documentEditor;
    }

    /**
     * Adapts argument order to the base method, which takes fileSize and checksum before the
     * entity id; swapping same-typed arguments here would not fail to compile.
     */
    private DocumentEditor saveDocument(
            String createdByUsername,
            String title,
            String cleanedHtml,
            byte[] bytes,
            int miscAnalysisId,
            long fileSize,
            String checksum,
            DocumentEditorSourceEnum source)
            throws IOException, Docx4JException {
        return super.saveDocument(createdByUsername, title, cleanedHtml, bytes, fileSize, checksum, miscAnalysisId, source);
    }

    /**
     * The document must be linked to the given analysis before its content can change; the title
     * check excludes the document itself, so re-saving under its current title is not a duplicate.
     */
    @Transactional
    public DocumentEditor updateDocumentContent(UpdateMiscAnalysisDocumentContentRequest request)
            throws SQLException, DocumentLockedException, IOException, Docx4JException {

        int miscAnalysisId = request.getMiscAnalysisId();
        validateMiscAnalysisExists(miscAnalysisId);
        validateDocument(miscAnalysisId, request.getDocumentId());

        String title = validateTitle(
                miscAnalysisId,
                request.getTitle(),
                request.getDocumentId());

        // updateDocumentContentCommon raises DocumentLockedException per this method's throws
        // clause; that happens before the row is re-read and analysis restarts.
        DocumentEditor documentEditor = updateDocumentContentCommon(
                request.getDocumentId(),
                title,
                request.getContent(),
                request.getVersionComment(),
                request.getWatchWordListId());

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // Analysis restarts on every content update and receives the request content as sent, not
        // a cleaned copy.
        documentEditor.setFlowId(startDocumentAnalysis(
                getContext().getUsername(),
                getContext().getWorkspaceId(),
                nextgenDocument,
                miscAnalysisId,
                EntityTypeEnum.MISC_ANALYSIS,
                request.getContent()));

        return documentEditor;
    }

    /**
     * Existence is checked within the caller's workspace, so an analysis id from another workspace
     * is reported as not found.
     */
    private void validateMiscAnalysisExists(int miscAnalysisId) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        if (!miscAnalysisRepository.exists(workspaceId, miscAnalysisId)) {
            throw new IllegalArgumentException("Misc Analysis not found: " + miscAnalysisId);
        }
    }

    /**
     * Creation variant: nothing is excluded, so any existing sibling with the same trimmed title
     * is a conflict.
     */
    private String validateTitle(int miscAnalysisId, String title) {
        return validateTitle(miscAnalysisId, title, null);
    }

    /**
     * Uniqueness is scoped to one analysis: only its linked documents whose type is RESEARCH or
     * PROPOSAL_WRITING are compared, and excludeDocumentId lets an update skip itself.
     */
    private String validateTitle(int miscAnalysisId, String title, Integer excludeDocumentId) {
        // The base validation trims the title, and the trimmed value is both compared and returned
        // for saving.
        String trimmedTitle = super.validateTitleCommon(title);

        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        List<Integer> analysisDocIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(
                workspaceId,
                miscAnalysisId);

        List<Integer> documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(
                DOCUMENT_TYPES,
                analysisDocIds);

        boolean duplicateExists = hasDuplicateTitle(
                miscAnalysisId,
                documentEditorIds,
                trimmedTitle,
                excludeDocumentId);

        // For example, creating "Notes" when a sibling is titled "Notes" throws here, and the new
        // document is never saved.
        if (duplicateExists) {
            throw new IllegalArgumentException(
                    "A document with the title '" + trimmedTitle + "' already exists");
        }

        return trimmedTitle;
    }

    /**
     * Read access delegates to the base class, which calls validateDocument with the same analysis
     * id and document id.
     */
    public DocumentEditor getDocument(int miscAnalysisId, int documentId) {
        return super.getDocumentCommon(miscAnalysisId, documentId);
    }

    public List<DocumentEditor> getDocumentVersions(int miscAnalysisId, int documentId) {
        return super.getDocumentVersionsCommon(miscAnalysisId, documentId);
    }

    public DocumentEditor getDocumentVersion(int miscAnalysisId, int documentId, int versionId) {
        return super.getDocumentVersionCommon(miscAnalysisId, documentId, versionId);
    }

    /**
     * Two checks in order: the document must be linked to this analysis in the caller's workspace,
     * then its row must exist; either failure throws IllegalArgumentException.
     */
    @Override
    protected NextgenDocument validateDocument(int miscAnalysisId, int documentId) {
        final int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // A null result means no link exists for this workspace, analysis and document
        // combination.
        Integer docId = miscAnalysisDocsRepository.getDocumentId(workspaceId, miscAnalysisId, documentId);

        if (docId == null) {
            throw new IllegalArgumentException(
                    "Document not found for entity: "
                            + miscAnalysisId + ", document: " + documentId);
        }

        Optional<NextgenDocument> doc = nextgenDocumentRepository.findById(documentId);
        if (doc.isEmpty()) {
            throw new IllegalArgumentException("Document not found: " + documentId);
        }

        return doc.get();
    }

    /**
     * Lists both editor types; page and pageSize are passed through unchanged and may be null.
     */
    public List<DocumentEditor> listDocuments(int miscAnalysisId, Integer page, Integer pageSize) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        List<Integer> analysisDocIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(
                workspaceId,
                miscAnalysisId);

        List<Integer> documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(
                DOCUMENT_TYPES,
                analysisDocIds);

        return super.listDocumentsCommon(miscAnalysisId, page, pageSize, documentEditorIds);
    }

    /**
     * Only documents currently typed RESEARCH are listed, so uploads retyped to PROPOSAL_WRITING
     * drop out of this list.
     */
    public List<DocumentEditor> listResearchDocuments(int miscAnalysisId, Integer page, Integer pageSize) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        List<Integer> allDocIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(
            workspaceId, miscAnalysisId);

        List<Integer> researchDocIds = nextGenDocumentTypesService.findNextGenDocIdsByType(
            RESEARCH_DOCUMENT_TYPES, allDocIds);

        return super.listDocumentsCommon(miscAnalysisId, page, pageSize, researchDocIds);
    }

    /**
     * Proposal listing also attaches linked outline items, one outline lookup per document on the
     * returned page.
     */
    public List<DocumentEditor> listProposalWritingDocuments(int miscAnalysisId, Integer page, Integer pageSize) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        List<Integer> allDocIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(
                workspaceId, miscAnalysisId);

        List<Integer> proposalWritingDocIds = nextGenDocumentTypesService.findNextGenDocIdsByType(
                PROPOSAL_WRITING_DOCUMENT_TYPES, allDocIds);

        List<DocumentEditor> documents =
                super.listDocumentsCommon(miscAnalysisId, page, pageSize, proposalWritingDocIds);

        // Enrichment runs after paging, so its cost grows with the page size, not with the
        // analysis's total document count.
        for (DocumentEditor document : documents) {
            appendLinkedItems(miscAnalysisId, document, workspaceId);
        }

        return documents;
    }

    /**
     * Failures are contained per document: the warning logs only the exception message, and the
     * document gets an empty list, so one bad lookup never fails the whole listing.
     */
    private void appendLinkedItems(int miscAnalysisId, DocumentEditor document, int workspaceId) {
        try {
            List<LinkedOutlineItemDto> linkedItems = proposalOutlineService.getLinkedItems(
                    OutlineOwnerType.MISC_ANALYSIS,
                    miscAnalysisId,
                    document.getId(),
                    workspaceId
            );
            document.setLinkedOutlineItems(linkedItems);
        } catch (Exception e) {
            log.warn("Failed to fetch linked outline items for documentId={}, miscAnalysisId={}: {}",
                    document.getId(), miscAnalysisId, e.getMessage());
            document.setLinkedOutlineItems(List.of());
        }
    }

    /**
     * Deletion is allowed when the document is unlocked, or locked by the current user; a null
     * locked flag counts as unlocked.
     */
    @Transactional
    public void deleteNextgenDocument(int documentId) throws DocumentLockedException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentId);
        // For example, a document locked with updatedBy "alice" can be deleted by alice, but a
        // request from "bob" gets the locked error naming alice.
        if (Boolean.TRUE.equals(nextgenDocument.getLocked()) &&
                !Objects.equals(nextgenDocument.getUpdatedBy(), getContext().getUsername())) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, nextgenDocument.getUpdatedBy()));
        }

        // The delete is filtered by the caller's workspace id as well as the document id.
        getNextgenDocumentRepository().deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(documentId, workspaceId);
    }

    /**
     * These getters supply the base class with this subclass's collaborators; each one returns the
     * field injected into this bean.
     */
    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected LockService getDocumentLockService() {
        return miscAnalysisDocumentEditorLockService;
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

    /**
     * Returns the lazily injected proxy, so the image service bean is resolved only when the base
     * class first uses it.
     */
    @Override
    protected DocumentEditorImageService getDocumentEditorImageService() {
        return documentEditorImageService;
    }

    @Override
    protected WatchWordListRepository getWatchWordListRepository() {
        return watchWordListRepository;
    }

    /**
     * Links the new document to its analysis and records RESEARCH as its initial type; the
     * proposal-writing paths later overwrite this type.
     */
    @Override
    protected void associateDocumentToEntity(int entityId, int newDocumentId) {
        miscAnalysisDocsRepository.linkDocument(entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(
                newDocumentId, DocumentTypeEnum.RESEARCH.name());
    }

}
