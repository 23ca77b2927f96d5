/*
 * Creates editor documents that belong to a contract and gives the shared DocumentEditorService
 * base class the contract-specific hooks and collaborators it asks for. createUploadedDocument
 * resolves the caller's context once and rejects archived contracts. It then validates the title,
 * derives the size and checksum, and saves the cleaned XHTML through the base class. It reloads
 * the stored document, starts its analysis, puts the flow id on the returned DTO, and records an
 * Intercom event and a workspace activity entry. The overridden getters let the base class reach
 * the injected repositories, queue services, lock service and image service.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.repository.ContractDocsRepository;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class ContractDocumentEditorService extends DocumentEditorService {

    private final ContextManagerService contextManagerService;
    private final ContractDocumentEditorLockService contractDocumentEditorLockService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository nextGenDocumentVersionRepository;
    private final ContractDocsRepository contractDocsRepository;
    private final NextGenDocumentTypesService nextGenDocumentTypesService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusService documentQueueStatusService;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final DocumentQueueConsumer documentQueueConsumer;
    private final WatchWordListRepository watchWordListRepository;

    @Autowired
    @Lazy
    private DocumentEditorImageService documentEditorImageService;

    @Autowired
    private ContractDetailsSamGovService contractService;

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    @Transactional
    public DocumentEditor createUploadedDocument(int contractId,
                                                 String title,
                                                 String html,
                                                 byte[] office,
                                                 DocumentEditorSourceEnum documentEditorSourceEnum) throws IOException, SQLException, Docx4JException {

        // The same context supplies the workspace id and username for the archive check, the save,
        // the analysis and both tracking calls, so all of them act for one user and workspace.
        final Context ctx = getContext();
        // The archive check runs before any write, so a rejected contract leaves no saved document
        // behind.
        contractService.assertContractNotArchived(contractId, ctx.getWorkspaceId());

        String validatedTitle = validateTitleCommon(title);
        // Size and checksum come from the raw html, not the cleaned XHTML that is stored. For
        // example, "é" counts as 2 UTF-8 bytes. A null html fails here with a
        // NullPointerException.
        long fileSize = html.getBytes(StandardCharsets.UTF_8).length;
        String checksum = DocumentEditorUtil.sha256Hex(html);
        // A null source falls back to VT_EDITOR. The resolved value goes to both the save and the
        // analysis, so they never disagree.
        DocumentEditorSourceEnum resolvedSource = documentEditorSourceEnum != null
                ? documentEditorSourceEnum
                : DocumentEditorSourceEnum.VT_EDITOR;

        // The private overload below reorders these arguments to match the base class signature.
        DocumentEditor documentEditor = saveDocument(
                ctx.getUsername(),
                validatedTitle,
                DocumentEditorUtil.cleanXhtml(html),
                office,
                contractId,
                fileSize,
                checksum,
                resolvedSource);

        // Start analysis for the saved document
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(documentEditor.getId());
        // Analysis receives the raw html rather than the cleaned copy, and works on the document
        // row reloaded by the id that the save returned.
        documentEditor.setFlowId(startDocumentAnalysis(
                ctx.getUsername(),
                ctx.getWorkspaceId(),
                nextgenDocument,
                contractId,
                EntityTypeEnum.CONTRACT,
                html,
                resolvedSource));

        // By default, Spring's @Transactional rolls back only on unchecked exceptions. A checked
        // IOException, SQLException or Docx4JException thrown after the save does not undo it.
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.ADD_DOC_CONTRACT.toString(), new Date());
        // The three nulls and the code 137 are passed through unchanged to the activity log.
        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(),
                null, null, null, 137);

        return documentEditor;
    }

    /**
     * This only adapts argument order: contractId moves from the third position to after fileSize
     * and checksum, which is where the base saveDocument expects it.
     */
    private DocumentEditor saveDocument(String createdByUsername,
                                        String title,
                                        String cleanedHtml,
                                        byte[] office,
                                        int contractId,
                                        long fileSize,
                                        String checksum,
                                        DocumentEditorSourceEnum sourceEnum) throws IOException, Docx4JException {
        return super.saveDocument(createdByUsername, title, cleanedHtml, office,
                fileSize, checksum, contractId, sourceEnum);
    }

    // -------------------------------------------------------------------------
    // Abstract implementations
    // -------------------------------------------------------------------------

    @Override
    protected void associateDocumentToEntity(int entityId, int newDocumentId) {
        // Adds the contract-to-document link row first, then gives the new document the UNKNOWN
        // type as its initial classification.
        contractDocsRepository.createSaveNewContractDocs(entityId, newDocumentId);
        nextGenDocumentTypesService.createSaveNewNextgenDocumentTypes(newDocumentId, DocumentTypeEnum.UNKNOWN.name());
    }

    @Override
    protected NextgenDocument validateDocument(int contractId, int documentId) {
        // Membership is checked against the contract's links in the current workspace. A document
        // that exists but belongs to another contract or workspace is rejected before it is
        // loaded.
        if (contractDocsRepository.findByContractId(getContext().getWorkspaceId(), contractId).stream()
                .noneMatch(link -> link.getNextgenDocumentId() == documentId)) {
            // This message marks a missing link, while the one below marks a linked id with no
            // document row, so the two failures can be told apart.
            throw new IllegalArgumentException("Document not found for entity: " + contractId + ", document: " + documentId);
        }
        return nextgenDocumentRepository.findById(documentId)
                .orElseThrow(() -> new IllegalArgumentException("Document not found: " + documentId));
    }

    /**
     * These getters give the base class its dependencies. The subclass owns the beans, and the
     * base class reaches them only through these overrides.
     */
    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected LockService getDocumentLockService() {
        // Document locking is served by the contract-specific lock service, typed as the general
        // LockService that the base class expects.
        return contractDocumentEditorLockService;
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
        // This may return the lazy proxy described on the field, so the image service is first
        // resolved when the base class calls it.
        return documentEditorImageService;
    }

    @Override
    protected WatchWordListRepository getWatchWordListRepository() {
        // Supplies the watch-word list repository to the base class, like the other getters.
        return watchWordListRepository;
    }

}
