package com.calvitra.queue.service;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentQueueProcessingParameters;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;
import com.calvitra.queue.util.QueueUtil;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Manager to deal with file status updates.
 */
@Slf4j
@Service
@EnableScheduling
@RequiredArgsConstructor
public class DocumentQueueStatusManager {

  private final DocumentQueueStatusRepository documentQueueStatusRepository;
  private final DocumentQueueRepository documentQueueRepository;
  private final DocumentRepository documentRepository;
  private final NextgenDocumentRepository nextgenDocumentRepository;
  /**
   * Two-level in-memory map: main tracking id, then document tracking id, then processing info. It
   * lives only in this instance and is lost on restart. A user's entries are found only when the
   * main key starts with the username followed by an underscore.
   */
  private final ConcurrentHashMap<String, Map<String, DocumentQueueProcessingInfo>> processingStatus = new ConcurrentHashMap<>();

  /**
   * Defaults to 1 hour when the property is absent; only completed or failed entries older than
   * this are dropped by cleanupOldEntries.
   */
  @Value("${file.processing.retention.hours:1}")
  private int retentionHours; // configurable

  /**
   * Creates new records to track document processing status and initializes
   * the status map.
   *
   * This method is responsible for:
   * 1. Creating tracking IDs for individual documents
   * 2. Initializing the status map entry for the collection
   * 3. Setting up individual document processing parameters
   * 4. Initializing processing info for each document
   *
   * @param mainTrackingId The main tracking identifier for the document
   * collection
   * @param username The username of the user initiating the upload
   * @param collection List of documents to be processed
   */
  public void initializeDocuments(final String mainTrackingId,
                                  final String username,
                                  final List<DocumentQueueProcessingInfo> collection) {

    log.info("Initializing map with mainTrackingId id {}", mainTrackingId);

    // Reuses the existing inner map for a repeated main tracking id, so later calls add to the
    // same collection rather than replacing it.
    final Map<String, DocumentQueueProcessingInfo> documentMap = this.processingStatus.computeIfAbsent(mainTrackingId, id -> new ConcurrentHashMap<>());

    // create entry with queued status
    collection.forEach(document -> {

      // The key depends only on username, document name and source, so two documents with the same
      // name and source share one entry and the later one overwrites the earlier.
      final String documentTrackingId = QueueUtil.asDocumentTrackingId(username, document.getDocument().getName(), document.getFileSourceEnum());

      log.info("Initializing child map with tracking id {}", documentTrackingId);

      final DocumentQueueProcessingParameters parameters = DocumentQueueProcessingParameters.builder()
                                                                                             .fileName(document.getFileName())
                                                                                             .fileSource(document.getFileSourceEnum())
                                                                                             .documentStored(document.getDocument())
                                                                                             .userId(username)
                                                                                             .userEmail(username)
                                                                                             .build();

      // update initial status to internal status map
      this.initializeProcessingInfo(documentTrackingId, parameters, documentMap);
    });

  }

  /**
   * Initializes processing info with the provided parameters.
   *
   * This method is responsible for:
   * 1. Extracting relevant information from the document and parameters
   * 2. Building a new DocumentQueueProcessingInfo object
   * 3. Storing it in the status map with the provided tracking ID
   *
   * @param documentTrackingId The tracking ID to use as map key
   * @param parameters The processing parameters containing document information
   * @param documentMap The map to store the processing info in
   */
  protected void initializeProcessingInfo(final String documentTrackingId, final DocumentQueueProcessingParameters parameters,  final Map<String, DocumentQueueProcessingInfo> documentMap) {

    // The map entry is built from the stored document rather than the parameters, so file name,
    // source and user come from the DB record.
    final DocumentQueue document = parameters.getDocumentStored();

    // put replaces any existing entry, resetting it to QUEUED. FileSourceEnum.valueOf throws if
    // the stored source string is not an exact constant name. updatedAt is not set here;
    // updateMapStatus sets it alongside a status change, which the expiry check relies on.
    documentMap.put(documentTrackingId,
            DocumentQueueProcessingInfo.builder()
                                             .document(document)
                                             .fileName(document.getName())
                                             .fileSourceEnum(FileSourceEnum.valueOf(document.getFileSource()))
                                             .userEmail(document.getUserId())
                                             .hash(document.getHash())
                                             .status(DocumentQueueProcessingStatusEnum.QUEUED)
                                             .createdAt(document.getCreationDate())
                                             .isReindexing(parameters.isReindexing())
                                             .initiatorUserId(parameters.getUserId())
                                             .build());
  }

  /**
   * Single method to handle updates to the document status, including updates
   * to the map
   * and persistence of the document status to the database.
   *
   * @param document The DocumentQueue object to update
   * @param status The new processing status (e.g., COMPLETED, FAILED)
   * @param errorMessage Optional error message in case of failure
   * @param mainTrackingId The unique tracking identifier for this processing
   * job
   * @param trackingId The tracking identifier of the document
   */
  public void updateStatus(final DocumentQueue document, final DocumentQueueProcessingStatusEnum status, final String errorMessage,
      final String mainTrackingId, final String trackingId) {

    // save status in db
    this.saveDocumentQueueStatus(document, status, errorMessage);

    // update document name
    this.updateDocument(document, status);

    // update map status
    this.updateMapStatus(mainTrackingId, trackingId, status);
  }

  /**
   * Runs after the status row and document were already saved, so a match here causes a second
   * write. Only COMPLETED documents without an entity are renamed; if no stored document matches,
   * the queue record keeps its id and name.
   */
  private void updateDocument(final DocumentQueue document, final DocumentQueueProcessingStatusEnum status) {

    // update document name in case of duplicated document
    // skip documents linked to an entity
    if (DocumentQueueProcessingStatusEnum.COMPLETED.equals(status) && document.getEntityId() == null) {

      // An incremented name is searched with a LIKE pattern, otherwise by exact name; the latest
      // match supplies the final id and name.
      final Optional<VTDocument> vtDocument = this.documentRepository.getLatestDocumentWithNameLikeFilter(document.getWorkspaceId(), document.getFolderId(),
              QueueUtil.wasIncremented(document.getName()) ? QueueUtil.appendLikeFilter(document.getName()) : document.getName());

      if (vtDocument.isPresent()) {
        document.setDocumentId(vtDocument.get().getId());
        document.setName(vtDocument.get().getName());
        this.documentQueueRepository.updateDocument(document);
      }
    }
  }

  /**
   * Updates NextGen Document queue record to include the generated document id.
   *
   * @param document The DocumentQueue object to update
   */
  public void updateNextGenDocument(final DocumentQueue document) {

    // orElseThrow raises NoSuchElementException when no generated document is found, including for
    // entity types not handled by fetchLatestNextgenEntityByType.
    final NextgenDocument nextgenEntity = this.fetchLatestNextgenEntityByType(document, document.getWorkspaceId()).orElseThrow();

    document.setNextgenDocumentId(nextgenEntity.getId());

    this.documentQueueRepository.updateDocument(document);
  }

  /**
   * Fetches the latest document for the requested nextgen entity type.
   *
   * @param document Queue document
   * @param workspaceId Workspace identifier
   * @return NextGen document that was previously generated
   */
  public Optional<NextgenDocument> fetchLatestNextgenEntityByType(final DocumentQueue document, final Integer workspaceId) {

    // The same name rule as updateDocument: a LIKE pattern for incremented names, the exact name
    // otherwise.
    final String documentName = QueueUtil.wasIncremented(document.getName()) ? QueueUtil.appendLikeFilter(document.getName()) : document.getName();
    Optional<NextgenDocument> nextgenEntity = Optional.empty();

    // handle file depending on the type
    if (DocumentEntityType.OPPORTUNITY.equals(document.getEntityType())) {
      // fetch opportunity document that was previously generated
      nextgenEntity = this.nextgenDocumentRepository.getLatestOpportunityDocumentWithNameLikeFilter(documentName, workspaceId, document.getEntityId());
    } else if (DocumentEntityType.CONTRACT.equals(document.getEntityType())) {
      // fetch contract document that was previously generated
      nextgenEntity = this.nextgenDocumentRepository.getLatestContractDocumentWithNameLikeFilter(documentName, workspaceId, document.getEntityId());
    } else if (DocumentEntityType.PROPOSAL.equals(document.getEntityType())) {
      // fetch proposal document that was previously generated
      nextgenEntity = this.nextgenDocumentRepository.getLatestProposalDocumentWithNameLikeFilter(documentName, workspaceId, document.getEntityId());
    } else if (DocumentEntityType.MISC_ANALYSIS.equals(document.getEntityType())) {
      // fetch misc analysis document that was previously generated
      nextgenEntity = this.nextgenDocumentRepository.getLatestMiscAnalysisDocumentWithNameLikeFilter(documentName, workspaceId, document.getEntityId());
    }

    // Empty when the entity type is null or not one of the four handled types.
    return nextgenEntity;
  }

  /**
   * Appends a history row and then updates the document's own status, so the row and the record
   * carry the same status. The error message is kept only for FAILED and dropped for any other
   * status.
   */
  private void saveDocumentQueueStatus(final DocumentQueue document, final DocumentQueueProcessingStatusEnum status, final String errorMessage) {
    // create document queue status
    final DocumentQueueStatus documentQueueStatus = new DocumentQueueStatus();
    documentQueueStatus.setDocumentQueueId(document.getId());
    documentQueueStatus.setStatus(status.name());
    // Server-local time without a zone.
    documentQueueStatus.setStatusTimestamp(LocalDateTime.now());

    // add error message if needed
    documentQueueStatus.setErrorDescription(status.equals(DocumentQueueProcessingStatusEnum.FAILED) ? errorMessage : null);

    // save status
    this.documentQueueStatusRepository.saveDocumentQueueStatus(documentQueueStatus);

    // update status on document queue
    document.setProcessingStatus(status.name());

    // save document
    this.documentQueueRepository.updateDocument(document);
  }

  /**
   * Gets processing information for all documents belonging to a specific user.
   *
   * @param username identifier of the user whose document processing statuses
   * should be retrieved
   * @return list of document processing information for the specified user
   */
  public List<DocumentQueueProcessingInfo> getUserProcessingStatus(final String username) {

    // Prefix match on username + "_": for user "user", a key belonging to user "user_x" also
    // starts with "user_" and is included.
    return this.processingStatus.entrySet().stream().filter(entry -> entry.getKey().startsWith(username + "_")).flatMap(entry -> entry.getValue()
                                                                                                                                     .values()
                                                                                                                                     .stream())
                                  .toList();
  }

  /**
   * Cleanup of old entries from the processing status map.
   *
   * This method is responsible for:
   * 1. Removing completed or failed documents older than a
   * specified threshold
   * 2. Cleaning up empty collection folders to prevent memory leaks
   *
   * Uses a configurable retention period before considering documents eligible
   * for cleanup.
   */
  @Scheduled(fixedDelay = 10, initialDelay = 10, timeUnit = TimeUnit.MINUTES)
  public void cleanupOldEntries() {
    // With the default of 1 hour and a run at 10:00, the cutoff is 09:00 and finished entries last
    // updated before 09:00 are removed.
    final LocalDateTime cutoffTime = LocalDateTime.now().minusHours(this.retentionHours);
    int removedFolders = 0;
    int removedDocuments = 0;

    // ConcurrentHashMap iteration is weakly consistent, so entries added or removed during the
    // loop do not throw.
    for (final Map.Entry<String, Map<String, DocumentQueueProcessingInfo>> folderEntry : this.processingStatus.entrySet()) {
      final String folderId = folderEntry.getKey();
      final Map<String, DocumentQueueProcessingInfo> documentMap = folderEntry.getValue();

      // track initial size
      final int beforeSize = documentMap.size();

      // remove old completed/failed documents
      documentMap.entrySet().removeIf(entry -> this.isEntryExpired(entry.getValue(), cutoffTime));

      // track removed documents
      final int afterSize = documentMap.size();
      removedDocuments += beforeSize - afterSize;

      // remove empty folder entries
      if (documentMap.isEmpty()) {
        // The two-argument remove leaves the key alone if it now maps to a different inner map.
        this.processingStatus.remove(folderId, documentMap);
        removedFolders++;
      }
    }

    // log cleanup results
    log.info("Cleaned up {} documents and {} empty folder entries", removedDocuments, removedFolders);
  }

  // checks whether a completed or failed entry was last updated before the cutoff
  private boolean isEntryExpired(final DocumentQueueProcessingInfo info, final LocalDateTime cutoffTime) {
    // QUEUED and in-progress entries never expire, however old; only COMPLETED and FAILED entries
    // are checked against the cutoff.
    return (info.getStatus() == DocumentQueueProcessingStatusEnum.COMPLETED || info.getStatus() == DocumentQueueProcessingStatusEnum.FAILED) && info.getUpdatedAt()
                                                                                                                                                          .isBefore(
                                                                                                                                                                  cutoffTime);
  }

  /**
   * Unknown main or document ids, e.g. after cleanup or restart, are ignored without error; the DB
   * status has already been saved by then.
   */
  protected void updateMapStatus(final String mainTrackingId, final String trackingId, final DocumentQueueProcessingStatusEnum status) {
    final Map<String, DocumentQueueProcessingInfo> documentMap = this.processingStatus.get(mainTrackingId);

    if (documentMap != null) {
      final DocumentQueueProcessingInfo documentQueueProcessingInfo = documentMap.get(trackingId);
      if (documentQueueProcessingInfo != null) {
        documentQueueProcessingInfo.setStatus(status);
        documentQueueProcessingInfo.setUpdatedAt(LocalDateTime.now());

        // flag document as analysed once completed
        if (DocumentQueueProcessingStatusEnum.COMPLETED.equals(status)) {
          // analysed is only ever set to true, never reset, and FAILED entries never receive it.
          documentQueueProcessingInfo.setAnalysed(true);
        }
      }
    }
  }

  /**
   * True when the collection is unknown, or when every other not-yet-analysed entry has finished.
   * Example: a sibling COMPLETED and analysed is ignored, and a FAILED sibling is never analysed
   * but counts as finished.
   */
  public boolean isLast(final String mainTrackingId, final String trackingId) {
    final Map<String, DocumentQueueProcessingInfo> documentMap = this.processingStatus.get(mainTrackingId);

    return documentMap == null || documentMap.entrySet().stream().filter(entry -> !entry.getKey().equals(trackingId)).filter(entry -> !entry.getValue().isAnalysed())
                                              .allMatch(entry -> entry.getValue().getStatus() == DocumentQueueProcessingStatusEnum.COMPLETED || entry.getValue()
                                                                                                                                                     .getStatus() == DocumentQueueProcessingStatusEnum.FAILED);
  }

}
