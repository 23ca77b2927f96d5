/*
 * Manages rich-text editor documents attached to opportunities: it creates them from editor HTML
 * or from uploads, and it updates, deletes, reads, lists and fetches versions of them, building on
 * the shared DocumentEditorService base. Each write first refuses archived opportunities and
 * checks the title against the opportunity's RESEARCH-typed documents. It then persists through
 * the base class, re-reads the stored row and starts document analysis, putting the returned flow
 * id on the result. After that it sends a user event and logs workspace activity. The protected
 * getters and associateDocumentToEntity override base-class hooks, supplying this service's
 * repositories and queue services and the opportunity-specific linking.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.CreateOpportunityDocumentRequest;
import com.calvitra.nextgen.domain.UpdateOpportunityDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.OpportunityDocsRepository;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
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
public class OpportunityDocumentEditorService extends DocumentEditorService {
    private final ContextManagerService contextManagerService;
    private final OpportunityDocumentEditorLockService opportunityDocumentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final OpportunityDocsRepository opportunityDocsRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocumentQueueConsumer documentQueueConsumer;
    private final WatchWordListRepository watchWordListRepository;

    /**
     * Injected as a lazy proxy, so the real image service bean is looked up only when it is first
     * called.
     */
    @Autowired
    @Lazy
    private DocumentEditorImageService documentEditorImageService;

    @Autowired
    private OpportunityService opportunityService;

    /**
     * The %s is filled with the document's updatedBy username, which is the user holding the lock.
     */
    private static final String LOCK_DELETE_ERROR_MESSAGE = "Document is currently locked by %s and cannot be deleted";

    /**
     * Only RESEARCH-typed documents count as this opportunity's editor documents. Title checks and
     * listing filter the opportunity's linked document ids by this list, and
     * associateDocumentToEntity tags new documents with the same type.
     */
    public static final List<String> DOCUMENT_TYPES = List.of(DocumentTypeEnum.RESEARCH.name());

    /**
     * All validation runs before any write: the archived check, then title uniqueness. A rejected
     * request therefore stores nothing.
     */
    @Transactional
    public DocumentEditor createDocument(CreateOpportunityDocumentRequest request) throws IOException, SQLException, Docx4JException {
        var opportunityId = request.getOpportunityId();
        var ctx = getContext();
        opportunityService.assertOpportunityNotArchived(ctx.getWorkspaceId(), opportunityId);
        var title = validateTitle(opportunityId, request.getTitle());
        var cleanedHtml = DocumentEditorUtil.cleanXhtml(request.getHtml());
        // Size is the UTF-8 byte count of the cleaned HTML, not its character count. For example,
        // "<p>é</p>" is 8 characters but 9 bytes. The checksum is taken over the same cleaned
        // string.
        long fileSize = cleanedHtml.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(cleanedHtml);

        // No uploaded file bytes exist for editor-created documents, so null is passed, and the
        // source is fixed to VT_EDITOR.
        final var documentEditor = saveDocument(ctx.getUsername(), title, cleanedHtml, null, opportunityId, fileSize,
                checksum, DocumentEditorSourceEnum.VT_EDITOR);
        // Re-reads the persisted row because startDocumentAnalysis needs the NextgenDocument
        // entity, while saveDocument returns the DocumentEditor DTO.
        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());

        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument, opportunityId, EntityTypeEnum.OPPORTUNITY, cleanedHtml));

        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.CREATE_DOC_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, null, null,
                106);

        return documentEditor;
    }

    /**
     * Unlike createDocument, size and checksum are computed from the raw html before cleaning,
     * while the stored content is cleaned. Analysis also receives the raw html. The uploaded bytes
     * are passed through to the base save.
     */
    @Transactional
    public DocumentEditor createUploadedDocument(final int opportunityId, final String title, final String html, final byte[] bytes, final DocumentEditorSourceEnum source) throws IOException, SQLException, Docx4JException {
        final var ctx = getContext();
        opportunityService.assertOpportunityNotArchived(ctx.getWorkspaceId(), opportunityId);
        final var validatedTitle = validateTitle(opportunityId, title);
        final long fileSize = html.getBytes(StandardCharsets.UTF_8).length;
        final var checksum = DocumentEditorUtil.sha256Hex(html);
        // A null source falls back to VT_EDITOR. The resolved value is used both for saving and
        // for the analysis call, so the two stay consistent.
        final var resolvedSource = source != null ? source : DocumentEditorSourceEnum.VT_EDITOR;
        final var documentEditor = saveDocument(ctx.getUsername(), validatedTitle, DocumentEditorUtil.cleanXhtml(html), bytes, opportunityId, fileSize, checksum, resolvedSource);
        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(ctx.getUsername(), ctx.getWorkspaceId(), nextgenDocument, opportunityId, EntityTypeEnum.OPPORTUNITY, html, resolvedSource));
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.ADD_DOC_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, null, null,
                104);
        return documentEditor;
    }

    /**
     * Only reorders arguments to match the base signature, which takes the entity id after the
     * checksum.
     */
    private DocumentEditor saveDocument(String createdByUsername, String title, String cleanedHtml,
                                        byte[] bytes, int opportunityId, long fileSize, String checksum, DocumentEditorSourceEnum source) throws IOException, Docx4JException {
        return super.saveDocument(createdByUsername, title, cleanedHtml, bytes, fileSize, checksum, opportunityId, source);
    }

    /**
     * The archived check applies only when the document is linked to an opportunity; an unlinked
     * id skips it. A lock blocks deletion only when it is held by another user. If locked is null
     * it counts as unlocked, and if the current user is the updatedBy user they may delete their
     * own locked document.
     */
    @Transactional
    public void deleteNextgenDocument(int documentId) throws DocumentLockedException, SQLException {
        final int workspaceId = getContext().getWorkspaceId();
        opportunityDocsRepository.findOpportunityIdByDocumentId(documentId)
                .ifPresent(oppId -> opportunityService.assertOpportunityNotArchived(workspaceId, oppId));
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentId);
        if (Boolean.TRUE.equals(nextgenDocument.getLocked()) && !Objects.equals(nextgenDocument.getUpdatedBy(), getContext().getUsername())) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, nextgenDocument.getUpdatedBy()));
        }
        // The delete is scoped by workspace id as well as document id.
        getNextgenDocumentRepository().deleteOpportunityNextgenDocumentByIdAndWorkspaceId(documentId, workspaceId);
    }

    /**
     * Order matters. First the opportunity must not be archived, then the document must belong to
     * it, then the title is checked with this document's own id passed in. Analysis afterwards
     * receives the raw request content, not the cleaned HTML that was saved.
     */
    @Transactional
    public DocumentEditor updateDocumentContent(final UpdateOpportunityDocumentContentRequest request) throws SQLException, DocumentLockedException, IOException, Docx4JException {
        final var opportunityId = request.getOpportunityId();
        opportunityService.assertOpportunityNotArchived(getContext().getWorkspaceId(), opportunityId);
        validateDocument(opportunityId, request.getDocumentId());
        final var title = validateTitle(opportunityId, request.getTitle(), request.getDocumentId());

        final var documentEditor = updateDocumentContentCommon(request.getDocumentId(), title,
                DocumentEditorUtil.cleanXhtml(request.getContent()), request.getVersionComment(),
                request.getWatchWordListId());

        final var nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        documentEditor.setFlowId(startDocumentAnalysis(getContext().getUsername(), getContext().getWorkspaceId(), nextgenDocument, opportunityId, EntityTypeEnum.OPPORTUNITY, request.getContent()));

        final var ctx = getContext();
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.EDIT_DOC_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, null, null,
                108);
        return documentEditor;
    }

    /**
     * New documents have no id yet, so nothing is excluded from the duplicate check.
     */
    private String validateTitle(final int opportunityId, final String title) {
        return validateTitle(opportunityId, title, null);
    }

    /**
     * Normalises the title through the base check, then collects the opportunity's linked document
     * ids and narrows them to RESEARCH-typed ones before testing for a duplicate. For example, if
     * opportunity 7 links document 10 (RESEARCH, "Plan") and document 11 (another type, "Plan"),
     * only document 10 is among the ids compared. On update, excludeDocumentId carries the edited
     * document's id.
     */
    private String validateTitle(final int opportunityId, final String title, final Integer excludeDocumentId) {
        final String trimmedTitle = super.validateTitleCommon(title);
        final var opportunityDocIds = opportunityDocsRepository.findDocumentIdsByOpportunityId(opportunityId);
        final var documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES, opportunityDocIds);
        boolean duplicateExists = hasDuplicateTitle(opportunityId, documentEditorIds, trimmedTitle, excludeDocumentId);
        if (duplicateExists) {
            // Thrown before any write, so a duplicate title leaves the stored data unchanged.
            throw new IllegalArgumentException("A document with the title '" + trimmedTitle + "' already exists");
        }
        return trimmedTitle;
    }

    /**
     * Read paths pass the opportunity id as the entity id to the base class and do no archived
     * check.
     */
    public DocumentEditor getDocument(final int opportunityId, final int documentId) {
        return super.getDocumentCommon(opportunityId, documentId);
    }

    public List<DocumentEditor> getDocumentVersions(final int opportunityId, final int documentId) {
        return super.getDocumentVersionsCommon(opportunityId, documentId);
    }

    public DocumentEditor getDocumentVersion(final int opportunityId, final int documentId, final int versionId) {
        return super.getDocumentVersionCommon(opportunityId, documentId, versionId);
    }

    /**
     * Two separate checks: the document must be linked to this opportunity, and the document row
     * must exist. Each failure raises IllegalArgumentException with its own message, and the
     * stored row is returned on success.
     */
    @Override
    protected NextgenDocument validateDocument(final int opportunityId, final int documentId) {
        if (!opportunityDocsRepository.documentIdExistsForOpportunityId(opportunityId, documentId)) {
            throw new IllegalArgumentException("Document not found for entity: " + opportunityId + ", document: " + documentId);
        }
        final var doc = nextgenDocumentRepository.findById(documentId);
        if (doc.isEmpty()) {
            throw new IllegalArgumentException("Document not found: " + documentId);
        }
        return doc.get();
    }

    /**
     * page and pageSize may be null and are passed through unchanged. Only RESEARCH-typed
     * documents linked to the opportunity are handed to the base listing.
     */
    public List<DocumentEditor> listDocuments(final int opportunityId, final Integer page, final Integer pageSize) {
        final var opportunityDocIds = opportunityDocsRepository.findDocumentIdsByOpportunityId(opportunityId);
        final var documentEditorIds = nextGenDocumentTypesService.findNextGenDocIdsByType(DOCUMENT_TYPES, opportunityDocIds);
        return super.listDocumentsCommon(opportunityId, page, pageSize, documentEditorIds);
    }

    /**
     * These getters give the base class this service's collaborators. The lock service returned is
     * the opportunity-specific one.
     */
    @Override
    protected ContextManagerService getContextManagerService() {
        return this.contextManagerService;
    }

    @Override
    protected LockService getDocumentLockService() {
        return this.opportunityDocumentEditorLockService;
    }

    @Override
    protected NextgenDocumentRepository getNextgenDocumentRepository() {
        return this.nextgenDocumentRepository;
    }

    @Override
    protected NextGenDocumentVersionRepository getNextGenDocumentVersionRepository() {
        return this.nextGenDocumentVersionRepository;
    }

    @Override
    protected DocumentQueueRepository getDocumentQueueRepository() {
        return this.documentQueueRepository;
    }

    @Override
    protected DocumentQueueStatusService getDocumentQueueStatusService() {
        return this.documentQueueStatusService;
    }

    @Override
    protected DocumentQueueNotificationService getDocumentQueueNotificationService() {
        return this.documentQueueNotificationService;
    }

    @Override
    protected DocumentQueueConsumer getDocumentQueueConsumer() {
        return this.documentQueueConsumer;
    }

    /**
     * Returns the lazy proxy, so the image service is resolved on first call, not at startup.
     */
    @Override
    protected DocumentEditorImageService getDocumentEditorImageService() {
        return this.documentEditorImageService;
    }

    @Override
    protected WatchWordListRepository getWatchWordListRepository() {
        return this.watchWordListRepository;
    }

    /**
     * Writes both the opportunity link and the RESEARCH type row. Without the type row, the new
     * document would not appear in listDocuments or in title-uniqueness checks.
     */
    @Override
    protected void associateDocumentToEntity(final int entityId, final int newDocumentId) {
        opportunityDocsRepository.createSaveNewOpportunityDocs(entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(newDocumentId, DocumentTypeEnum.RESEARCH.name());
    }
}
