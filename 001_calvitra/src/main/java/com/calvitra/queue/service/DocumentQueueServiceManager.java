package com.calvitra.queue.service;

import com.calvitra.discovery.utils.DocumentsValidation;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.util.QueueUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Coordinates one upload request: checks the folder, queues the documents under a new flow id,
 * starts status tracking, then marks SharePoint-sourced documents as awaiting.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueServiceManager {

  private final DocumentQueueProcessingService documentProcessingService;
  private final DocumentQueueService documentQueueService;
  private final FileUploaderService fileUploaderService;
  private final DocumentsValidation documentsValidation;
  private final DocumentQueueRepository documentQueueRepository;

  /*
   * Creates and initializes document processing queue for multiple documents.
   *
   * Process flow:
   * 1. Validates the folder if provided
   * 2. Creates processing flow identifier
   * 3. Adds documents to queue with processing workflow using callback
   * 4. Tracks the status of the queued documents
   *
   * @param documents Collection of documents to be processed
   *
   * @param username   User identifier for tracking ownership
   *
   * @param workspaceId Target destination identifier
   *
   * @param accessTokenResponse Token containing access credentials
   *
   * @return DocumentCollectionResponseDTO containing the local and sharepoint
   *         file names and the flow identifier
   *
   * @throws SQLException In case of database operations failure
   */
  public DocumentCollectionResponseDTO initializeQueue(final DocumentsDTO documents,
                                                       final String username,
                                                       final Integer workspaceId,
                                                       final AccessTokenResponse accessTokenResponse) throws SQLException {
    // A null folder id skips the folder check entirely, so documents without a folder are queued
    // unvalidated.
    if (documents.getFolderId() != null) {
      // If folder id is provided, validate it
      this.documentsValidation.validateFolder(workspaceId, documents.getFolderId());
    }

    // create tracking information
    final String flowId = "doc-upload-" + username + "-" + UUID.randomUUID();

    // list to capture local filenames
    final List<FileUploadDTO> localFiles = new ArrayList<>();

    // list to capture sharepoint based documents
    final List<DocumentQueue> sharepointFiles = new ArrayList<>();

    // add objects to queue
    final List<DocumentQueueProcessingInfo> newDocuments = this.documentQueueService.createDocumentsQueue(documents, username, workspaceId,
            flowId, savedDocs -> {

              // skip related logic if the saved documents are already completed
              if (!documentQueueService.isCompleted(savedDocs)) {
                // capture local filenames
                localFiles.addAll(documentQueueService.determineFilesToBeUploadedFromLocal(documents, savedDocs));

                // capture sharepoint filename
                sharepointFiles.addAll(documentQueueService.determineFilesToBeDownloadedFromSharepoint(savedDocs));

                // create upload collection for local files
                this.fileUploaderService.createFileUploadCollection(localFiles, username, savedDocs);
              }
            });

    // track statuses of the queued documents
    this.documentProcessingService.trackDocumentsStatus(QueueUtil.mainKeyOf(username, documents.getFolderId()), username, newDocuments);

    // set all sharepoint files as awaiting
    sharepointFiles.forEach(doc -> {
      // Only documents collected by the callback reach this loop; if the saved documents were
      // already completed the callback added nothing and no status is changed. Each document is
      // written separately, one update per file.
      doc.setProcessingStatus(DocumentQueueProcessingStatusEnum.AWAITING_SSE.name());
      this.documentQueueRepository.updateDocument(doc);
    });

    // The name lists reflect whatever the callback added, so they are empty for already-completed
    // documents. The flow id is "doc-upload-" + username + "-" + a random UUID, e.g.
    // "doc-upload-user1-<uuid>", so it differs on every call even for the same user.
    return new DocumentCollectionResponseDTO(documents, localFiles.stream().map(FileUploadDTO::getFileName).toList(), sharepointFiles.stream().map(
            DocumentQueue::getName).toList(), flowId);
  }

}
