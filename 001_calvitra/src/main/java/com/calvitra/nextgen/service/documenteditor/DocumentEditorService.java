/*
 * Base service for a rich-text document editor that stores each document as a record plus numbered
 * HTML versions, with a DOCX copy of the latest content. Subclasses supply every repository and
 * service through abstract getters, and they decide how a document is tied to its owning entity
 * and checked against it. New documents start at version 1, and each content update adds the next
 * number after the latest one, but only if the document is not locked by someone else. Reads go
 * through the subclass check first, then load a version and turn it into a DocumentEditor DTO in
 * buildDocument. Analysis is started by creating a queue record, then a status, then a
 * notification, and only then handing the record to the consumer.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.dto.UsedWatchWordListDto;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.service.DocumentQueueConsumer;
import com.calvitra.queue.service.DocumentQueueStatusService;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.repository.WatchWordListRepository;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.Docx4J;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no state of its own: the user and workspace for each call come from the context manager,
 * and all persistence goes through the collaborators returned by the abstract getters.
 */
@Slf4j
public abstract class DocumentEditorService {

    public static final String TITLE_VALIDATION = "Failed - There are invalid character(s) in the title.\n Can only contain alphanumeric characters and the following special characters &()+-.";
    public static final String TITLE_VALIDATION_EMPTY = "Failed - The title must not be empty.";
    /**
     * The %s is filled with the document's updatedBy value, which is the user shown as holding the
     * lock.
     */
    public static final String LOCK_DELETE_ERROR_MESSAGE = "Document is currently locked by %s and cannot be updated";

    // ==================== Constants ====================
    public static final String DOCUMENT_VERSION_NOT_FOUND = "Document version not found: ";

    // ==================== Abstract Accessors (subclass provides) ====================

    protected abstract ContextManagerService getContextManagerService();

    /**
     * Each getter is called afresh wherever a collaborator is needed, so the subclass chooses the
     * instances, typically injected beans.
     */
    protected abstract LockService getDocumentLockService();

    protected abstract NextgenDocumentRepository getNextgenDocumentRepository();

    protected abstract NextGenDocumentVersionRepository getNextGenDocumentVersionRepository();

    protected abstract DocumentQueueRepository getDocumentQueueRepository();

    protected abstract DocumentQueueStatusService getDocumentQueueStatusService();

    protected abstract DocumentQueueNotificationService getDocumentQueueNotificationService();

    protected abstract DocumentQueueConsumer getDocumentQueueConsumer();

    protected abstract DocumentEditorImageService getDocumentEditorImageService();

    protected abstract WatchWordListRepository getWatchWordListRepository();

    // ==================== Public API ====================


    public String convertDocxToHtml(MultipartFile file) {
        // Checks run before the stream is opened, so bad input fails with IllegalArgumentException
        // and never reaches the wrapping catch below.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("File must be provided and not empty");
        }

        String originalFilename = file.getOriginalFilename();

        // The extension test is case-insensitive: "Report.DOCX" passes, while "report.doc" and a
        // file with no name are both rejected.
        if (originalFilename == null || !originalFilename.toLowerCase().endsWith(".docx")) {
            throw new IllegalArgumentException("Only .docx files are supported");
        }

        // Any failure while reading, converting or cleaning the HTML is rethrown as
        // IllegalStateException with the cause kept.
        try (InputStream is = file.getInputStream()) {
            String html = DocumentEditorUtil.convertDocxToHtml(is);
            return DocumentEditorUtil.cleanXhtml(html);
        } catch (Exception e) {
            log.error("Failed to process uploaded document: {}", e.getMessage(), e);
            throw new IllegalStateException("Failed to process uploaded document", e);
        }
    }

    // ==================== Protected Helpers ====================

    /**
     * Returns the current security context from the context manager.
     */
    protected Context getContext() {
        return getContextManagerService().getContext();
    }

    /**
     * Builds a DocumentEditor DTO from a document, its version, and scoring data.
     */
    protected DocumentEditor buildDocument(
            int documentId,
            NextgenDocument document,
            NextgenDocumentVersion version,
            boolean hasScoringData) {

        // Lock state is judged against the current user, so the same document can show as locked
        // to one user and as unlocked to the user holding the lock.
        boolean isLockedByAnotherUser = getDocumentLockService()
                .isEntityLockedByAnotherUser(document.getLocked(), document.getUpdatedBy(), getContext().getUsername());

        // Fallback size when the version has no stored file size: the UTF-8 byte count of the
        // HTML, so "é" counts as 2 bytes, not 1.
        Long contentSizeInBytes = version.getContent() != null
                ? (long) version.getContent().getBytes(StandardCharsets.UTF_8).length
                : null;

        DocumentEditor documentEditor = DocumentEditor.builder()
                .id(documentId)
                .versionId(version.getId())
                .title(document.getName())
                .content(version.getContent())
                .status(version.getStatus())
                .source(DocumentEditorSourceEnum.valueOf(version.getSourceReference()))
                .createdAt(document.getCreationDate())
                .createdBy(document.getCreatedBy())
                .lastUpdatedAt(version.getLastModifiedAt())
                .lastUpdatedBy(version.getLastModifiedBy())
                .isLockedByAnotherUser(isLockedByAnotherUser)
                .isLockedBy(document.getUpdatedBy())
                .hasScoringData(hasScoringData)
                .fileSizeInBytes(version.getFileSize() != null
                        ? version.getFileSize()
                        : contentSizeInBytes)
                .build();

        // Word count is only looked up when the caller says scoring data exists; if parsing the
        // analysis fails, the DTO is still returned with no word count set.
        if (hasScoringData) {
            try {
                DocumentAnalysis docAnalysis = DocumentAnalysis.mapRecordToDocumentAnalysis(document.getAnalysis().data());
                documentEditor.setWordCount(docAnalysis.getSentenceStatistics().getWordCount());
            } catch (Exception e) {
                log.warn("Could not extract wordCount for documentId {}: {}", documentId, e.getMessage());
            }
        }

        UUID listId = version.getWatchwordListId();
        // A version that names a list which can no longer be found still reports the list id, with
        // the name "Deleted", instead of failing the read.
        if (listId != null) {
            try {
                WatchWordListResponse list = getWatchWordListRepository()
                        .getWatchWordListById(getContext().getWorkspaceId(), getContext().getUsername(), listId);

                documentEditor.setLastUsedWatchWordList(UsedWatchWordListDto.builder()
                        .id(listId)
                        .name(list.getName())
                        .build());
            } catch (GenericNotFoundException e) {
                documentEditor.setLastUsedWatchWordList(UsedWatchWordListDto.builder()
                        .id(listId)
                        .name("Deleted")
                        .build());
            }
        }

        return documentEditor;
    }

    // ==================== Common Methods ====================

    /**
     * Common implementation: convert HTML to DOCX and write to the response output stream.
     */
    public void exportHtmlToDocx(String title, String html, HttpServletResponse response) {
        try {
            int workspaceId = getContext().getWorkspaceId();
            // Images are embedded as base64 before conversion so the DOCX carries them itself and
            // does not point to workspace image links.
            String htmlWithInlinedImages = getDocumentEditorImageService().inlineImagesAsBase64(html, workspaceId);

            WordprocessingMLPackage wordMLPackage = DocumentEditorUtil.createDocxFromHtml(htmlWithInlinedImages, true);

            // Content type and headers are set before the output stream is opened, because the
            // servlet response cannot change headers once the body has been committed.
            response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + title + ".docx\"");
            // The title is also sent in a separate "title" header, besides the attachment file
            // name.
            response.setHeader("title", title);

            try (OutputStream out = response.getOutputStream()) {
                Docx4J.save(wordMLPackage, out, Docx4J.FLAG_SAVE_ZIP_FILE);
                out.flush();
            }
        } catch (Exception e) {
            log.warn("Error in DesktopAddInController.exportToDocx: {}", e.getMessage());
            throw new IllegalStateException(
                    "Error in DesktopAddInController.exportToDocx",
                    e);
        }
    }

    /**
     * Common implementation: archive a document.
     */
    public void archiveDocument(int documentId) {
        // Archiving works at the version level; getDocumentOptional later hides any document whose
        // latest version has ARCHIVED status.
        getNextGenDocumentVersionRepository().archiveDocumentVersion(getContext().getUsername(), documentId);
    }

    /**
     * Shared save logic: creates a new nextgen document, creates version 1, associates to entity.
     */
    @Transactional
    protected DocumentEditor saveDocument(
            String createdByUsername,
            String title,
            String cleanedHtml,
            byte[] bytes,
            long fileSize,
            String checksum,
            int entityId,
            DocumentEditorSourceEnum source) throws IOException, Docx4JException {

        // Workspace comes from the context, while the creator is passed in, so the stored creator
        // may be a different user from the caller.
        int workspaceId = getContext().getWorkspaceId();

        // When no DOCX bytes were uploaded, they are generated from the cleaned HTML so the
        // document record always gets binary content.
        if (bytes == null) {
            bytes = DocumentEditorUtil.convertHtmlToDocxBytes(cleanedHtml);
        }

        // Only ADDIN saves are stored as Word; every other source is recorded as HTML.
        FileTypeUtils.DocType fileType = (source == DocumentEditorSourceEnum.ADDIN)
                ? FileTypeUtils.DocType.Word
                : FileTypeUtils.DocType.HTML;

        // FileSourceEnum.valueOf(source.name()) needs a FileSourceEnum constant with the same name
        // as the editor source, or the save throws before anything is written.
        NextgenDocument nextgenDocument = getNextgenDocumentRepository()
                .createSaveNewNextgenDocument(
                        createdByUsername,
                        title,
                        bytes,
                        FileSourceEnum.valueOf(source.name()),
                        fileType);

        // Image linking has to come after the document record is created, because it needs the new
        // document id to attach images that were uploaded before the document existed.
        String cleanedHtmlWithImages = getDocumentEditorImageService().linkOrphanedImagesToDocument(
                cleanedHtml,
                nextgenDocument.getId(),
                workspaceId);

        // Throws NoSuchElementException if the workspace has no default list, which stops the save
        // before version 1 is written.
        UUID watchWordListId = fetchDefaultWatchWordList(workspaceId);

        // The first version is always number 1 and has a null version comment.
        NextgenDocumentVersion nextgenDocumentVersion = getNextGenDocumentVersionRepository()
                .createSaveNewNextGenDocumentVersion(
                        nextgenDocument.getId(),
                        1,
                        cleanedHtmlWithImages,
                        null,
                        createdByUsername,
                        fileSize,
                        checksum,
                        watchWordListId,
                        source);

        // The subclass hook runs last, after both document and version exist, so it always
        // receives a valid document id.
        associateDocumentToEntity(entityId, nextgenDocument.getId());

        // A new document has no analysis yet, so scoring data is passed as false.
        return buildDocument(nextgenDocument.getId(), nextgenDocument, nextgenDocumentVersion, false);
    }

    // ==================== Analysis Queue ====================

    /**
     * Starts async document analysis by queuing the document. Returns the flowId.
     * Defaults to VT_EDITOR source.
     */
    public String startDocumentAnalysis(
            String username,
            Integer workspaceId,
            NextgenDocument nextgenDocument,
            Integer entityId,
            EntityTypeEnum entityType,
            String content) {
        // Same as the full overload with VT_EDITOR as the source.
        return startDocumentAnalysis(username, workspaceId, nextgenDocument,
                entityId, entityType, content, DocumentEditorSourceEnum.VT_EDITOR);
    }

    /**
     * Starts async document analysis by queuing the document. Returns the flowId.
     */
    public String startDocumentAnalysis(
            String username,
            Integer workspaceId,
            NextgenDocument nextgenDocument,
            Integer entityId,
            EntityTypeEnum entityType,
            String content,
            DocumentEditorSourceEnum source) {

        // A fresh random flow id per call, so analysing the same content twice gives two separate
        // queue entries.
        String flowId = UUID.randomUUID().toString();

        // The hash is the SHA-256 hex of the HTML content passed in, not of the stored DOCX bytes.
        FileUploadDTO fileUploadDTO = FileUploadDTO.builder()
                .fileName(nextgenDocument.getName())
                .hash(DocumentEditorUtil.sha256Hex(content))
                .fileSourceEnum(FileSourceEnum.valueOf(source.name()))
                .build();

        // The queue record is saved as QUEUED first, because the status, the notification and the
        // hand-off all use the saved record. A null workspaceId throws here on intValue.
        DocumentQueue documentQueue = getDocumentQueueRepository()
                .createSaveNewNextGenDocument(
                        fileUploadDTO,
                        username,
                        nextgenDocument.getId(),
                        workspaceId.intValue(),
                        entityId,
                        entityType,
                        DocumentQueueProcessingStatusEnum.QUEUED,
                        flowId);

        getDocumentQueueStatusService().createQueueStatusForDocument(documentQueue);

        getDocumentQueueNotificationService().notifyDocumentQueued(
                NotificationRecipients.forSingleUser(username),
                new IndexFile(null, documentQueue.getHash().trim(), documentQueue.getName(), null),
                flowId);

        // Hand-off comes last, so the consumer only ever sees a record that already has a status
        // and whose user has been notified.
        getDocumentQueueConsumer().handOff(documentQueue);

        // Callers get the flow id to track progress; getDocumentCommon later attaches the active
        // flow id found for the document.
        return flowId;
    }

    // ==================== Subclass Hooks ====================

    /**
     * Associates the document to an entity.
     */
    protected abstract void associateDocumentToEntity(int entityId, int documentId);

    // ==================== Common CRUD Operations ====================

    /**
     * Common implementation: check the lock, create new version with incremented version number,
     * update the nextgen document name and content.
     */
    @Transactional
    public DocumentEditor updateDocumentContentCommon(
            int documentId,
            String title,
            String content,
            String versionComment,
            UUID watchWordListId) throws DocumentLockedException, SQLException, IOException, Docx4JException {

        // Flow: convert to DOCX, check the lock, drop removed images, then add version latest+1
        // and update the document name and DOCX.
        String username = getContext().getUsername();
        int workspaceId = getContext().getWorkspaceId();
        // Conversion runs before the lock check, so invalid HTML fails before any lock or
        // repository check.
        byte[] docxBytes = DocumentEditorUtil.convertHtmlToDocxBytes(content);

        NextgenDocument nextgenDocument = getNextgenDocumentRepository().fetchNextgenDocument(documentId);

        boolean isLockedByAnotherUser = getDocumentLockService()
                .isEntityLockedByAnotherUser(nextgenDocument.getLocked(), nextgenDocument.getUpdatedBy(), username);

        // A lock held by the caller does not block the update; only a lock held by another user
        // throws DocumentLockedException.
        if (isLockedByAnotherUser) {
            throw new DocumentLockedException(String.format(LOCK_DELETE_ERROR_MESSAGE, nextgenDocument.getUpdatedBy()));
        }

        // Images no longer referenced in the new HTML are deleted before the new version exists.
        getDocumentEditorImageService().deleteImagesRemovedFromDocument(content, documentId, workspaceId);

        String checksum = DocumentEditorUtil.sha256Hex(content);
        long fileSize = content.getBytes(StandardCharsets.UTF_8).length;

        Optional<Integer> latestVersion = getNextGenDocumentVersionRepository().getLatestVersionNumber(documentId);

        // A document with no versions is treated as missing rather than given version 1; for
        // example, latest 4 produces version 5.
        if (latestVersion.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId);
        }

        // An explicit list id wins; otherwise the workspace default is used, which throws
        // NoSuchElementException when none exists.
        UUID resolvedListId = watchWordListId != null
                ? watchWordListId
                : fetchDefaultWatchWordList(workspaceId);

        NextgenDocumentVersion documentVersion = getNextGenDocumentVersionRepository()
                .createSaveNewNextGenDocumentVersion(
                        documentId,
                        latestVersion.get() + 1,
                        content,
                        versionComment,
                        username,
                        fileSize,
                        checksum,
                        resolvedListId);

        // The document record is rewritten with the new title and the DOCX made from this content,
        // so it always mirrors the newest version.
        NextgenDocument doc = getNextgenDocumentRepository().updateNameAndContent(documentId, title, docxBytes);

        return buildDocument(documentId, doc, documentVersion, false);
    }

    // ==================== Subclass Hooks ====================

    /**
     * Validates the document for the given entity and returns it.
     */
    protected abstract NextgenDocument validateDocument(int entityId, int documentId);

    // ==================== Common Query Helpers ====================

    protected Optional<DocumentEditor> getDocumentOptional(int entityId, int documentId) {
        // validateDocument runs first, so an id that fails the subclass check throws instead of
        // being skipped.
        NextgenDocument doc = validateDocument(entityId, documentId);
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> docVersion =
                getNextGenDocumentVersionRepository().getLatestDocumentVersion(documentId);

        // Only the latest version's status matters: an archived latest version hides the document
        // even if older versions are not archived.
        if (docVersion.isPresent() && docVersion.get().version().getStatus() == DocumentEditorStatusType.ARCHIVED) {
            return Optional.empty();
        }

        return docVersion.map(vwf -> buildDocument(documentId, doc, vwf.version(), vwf.hasScoringData()));
    }

    protected List<DocumentEditor> listDocumentsCommon(
            int entityId, Integer page, Integer pageSize, List<Integer> documentEditorIds) {

        // Ids that give no document (no versions, or archived) are dropped, and the rest are
        // sorted by creation date, oldest first.
        List<DocumentEditor> all = documentEditorIds.stream()
                .map(id -> getDocumentOptional(entityId, id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(DocumentEditor::getCreatedAt))
                .toList();

        // Without a page size, the full sorted list is returned and page is ignored.
        if (pageSize == null) {
            return all;
        }

        // Paging example with 7 documents and pageSize 3: page 1 gives indexes 3 to 5, page 2
        // gives only index 6, and page 3 starts at 9, which is at or past 7, so the result is
        // empty. A negative page becomes 0, and a size of 0 becomes 1.
        int normalizedPage = Math.max(0, page == null ? 0 : page);
        int normalizedSize = Math.max(1, pageSize);
        int total = all.size();
        int fromIndex = normalizedPage * normalizedSize;

        if (fromIndex >= total) {
            return List.of();
        }

        int toIndex = Math.min(fromIndex + normalizedSize, total);
        return all.subList(fromIndex, toIndex);
    }

    protected String validateTitleCommon(String title) {
        // Null, empty and blank titles all fail with the empty-title message before the pattern is
        // checked.
        if (title == null || title.trim().isEmpty()) {
            throw new IllegalArgumentException(TITLE_VALIDATION_EMPTY);
        }

        String trimmedTitle = title.trim();
        // matches needs the whole trimmed title to fit the character class, so one disallowed
        // character anywhere fails it. Inner spaces are allowed, and edge spaces were already
        // removed.
        if (!trimmedTitle.matches("[\\w &()+-.]+")) {
            throw new IllegalArgumentException(TITLE_VALIDATION);
        }

        return trimmedTitle;
    }

    protected boolean hasDuplicateTitle(
            int entityId,
            List<Integer> documentEditorIds,
            String trimmedTitle,
            Integer excludeDocumentId) {

        // Loads each id through getDocumentOptional, so archived documents are not compared and
        // cannot cause a duplicate.
        List<DocumentEditor> all = documentEditorIds.stream()
                .map(id -> getDocumentOptional(entityId, id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

        return all.stream()
                .filter(doc -> excludeDocumentId == null || doc.getId() != excludeDocumentId.intValue())
                .map(DocumentEditor::getTitle)
                .filter(Objects::nonNull)
                .anyMatch(existing -> existing.trim().equals(trimmedTitle));
    }

    // ==================== Common CRUD Read Operations ====================

    public DocumentEditor getDocumentCommon(int entityId, int documentId) {
        NextgenDocument doc = validateDocument(entityId, documentId);
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> vwf = getNextGenDocumentVersionRepository().getLatestDocumentVersion(documentId);
        // Unlike getDocumentOptional, this does not hide archived documents; it only fails when
        // there is no version at all.
        if (vwf.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId);
        }
        DocumentEditor documentEditor = buildDocument(documentId, doc, vwf.get().version(), vwf.get().hasScoringData());
        // The flow id is set only while the queue repository reports an active flow for this
        // document.
        getDocumentQueueRepository().findActiveFlowIdByNextgenDocumentId(documentId)
                .ifPresent(documentEditor::setFlowId);
        return documentEditor;
    }

    public List<DocumentEditor> getDocumentVersionsCommon(int entityId, int documentId) {
        NextgenDocument doc = validateDocument(entityId, documentId);
        // A null or empty version list is treated the same as a missing document.
        List<NextgenDocumentVersion> versions = getNextGenDocumentVersionRepository().getAllDocumentVersions(documentId);
        if (versions == null || versions.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + documentId);
        }
        return versions.stream()
                .map(v -> buildDocument(documentId, doc, v, false))
                .toList();
    }

    public DocumentEditor getDocumentVersionCommon(int entityId, int documentId, int versionId) {
        NextgenDocument doc = validateDocument(entityId, documentId);
        // The lookup uses both ids, so a version id that belongs to another document is reported
        // as not found.
        Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> vwf = getNextGenDocumentVersionRepository().getDocumentVersionByIdAndDocId(versionId, documentId);
        if (vwf.isEmpty()) {
            throw new IllegalArgumentException(DOCUMENT_VERSION_NOT_FOUND + "docId=" + documentId + ", versionId=" + versionId);
        }
        return buildDocument(documentId, doc, vwf.get().version(), vwf.get().hasScoringData());
    }

    // ==================== Lock Operations ====================

    /**
     * Common implementation: lock or unlock a document.
     */
    public void lockDocument(int documentId, boolean lock) throws LockedException, SQLException {
        Context ctx = getContextManagerService().getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();
        // The same call both locks and unlocks, depending on the flag; the lock service decides
        // whether the caller may change the lock.
        getDocumentLockService().updateLock(documentId, null, lock, username, workspaceId);
    }

    private UUID fetchDefaultWatchWordList(int workspaceId) {
        // orElseThrow with no argument throws NoSuchElementException when the workspace has no
        // default list.
        return getWatchWordListRepository()
                .getDefaultWatchWordList(workspaceId)
                .map(WatchWordListResponse::getId)
                .orElseThrow();
    }
}
