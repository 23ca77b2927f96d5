/*
 * Creates the queue entries of one upload request in a single transactional method, and says which
 * of them still need content. For each file, createDocumentsQueue either reuses the newest row for
 * the same workspace, folder and hash if it is COMPLETED, or saves a new QUEUED row plus its first
 * status row. It then hands all rows to onSaved and maps them to processing info. isCompleted and
 * the two determine methods then split that same row list: everything done, local files awaiting
 * client content, and SharePoint files to fetch.
 */
package com.calvitra.queue.service;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Puts the files of an upload request on the queue: a document_queue row (QUEUED, with the flow
 * id) and its first status row per file. A file whose content (hash) was already processed in the
 * folder is not queued again: its COMPLETED row stands for it.
 */
@Service
@RequiredArgsConstructor
public class DocumentQueueService {

    /**
     * Compared as a string because rows store their processing status as the enum's name.
     */
    private static final String COMPLETED = DocumentQueueProcessingStatusEnum.COMPLETED.name();

    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusRepository documentQueueStatusRepository;

    /** Queues the files, hands the saved rows to onSaved, and returns their processing info. */
    @Transactional
    public List<DocumentQueueProcessingInfo> createDocumentsQueue(final DocumentsDTO documents, final String username, final Integer workspaceId,
                                                                  final String flowId, final Consumer<List<DocumentQueue>> onSaved) {
        // Holds reused and new rows in the order of documents.getFiles(), so the result lines up
        // with the request.
        final List<DocumentQueue> saved = new ArrayList<>();
        for (FileUploadDTO file : documents.getFiles()) {
            // Only the newest row for this content counts. If the latest attempt FAILED or is
            // still queued, an older COMPLETED row does not stand in for it, and a new row is
            // created.
            final Optional<DocumentQueue> done = documentQueueRepository.findLatestByHash(workspaceId, documents.getFolderId(), file.getHash())
                    .filter(d -> COMPLETED.equals(d.getProcessingStatus()));
            if (done.isPresent()) {
                // A reused row keeps its old flow id, name and owner.
                saved.add(done.get());
                continue;
            }
            final DocumentQueue row = new DocumentQueue();
            row.setName(file.getFileName());
            row.setHash(file.getHash());
            row.setFileSource(file.getFileSourceEnum().name());
            row.setUserId(username);
            row.setWorkspaceId(workspaceId);
            row.setFolderId(documents.getFolderId());
            row.setProcessingStatus(DocumentQueueProcessingStatusEnum.QUEUED.name());
            row.setFlowId(flowId);
            // The creation date doubles as the status row's timestamp below, so both records share
            // one instant.
            row.setCreationDate(LocalDateTime.now());
            // The returned row is used because the status row needs its generated id.
            final DocumentQueue stored = documentQueueRepository.saveDocument(row);
            final DocumentQueueStatus status = new DocumentQueueStatus();
            status.setDocumentQueueId(stored.getId());
            status.setStatus(stored.getProcessingStatus());
            status.setStatusTimestamp(stored.getCreationDate());
            documentQueueStatusRepository.saveDocumentQueueStatus(status);
            saved.add(stored);
        }
        // onSaved gets the full list, reused rows included, before the processing info is built.
        onSaved.accept(saved);
        // userEmail is the row's owner and initiatorUserId this request's user; they differ for a
        // reused row another user queued in the same folder.
        return saved.stream().map(d -> DocumentQueueProcessingInfo.builder()
                .document(d)
                .fileName(d.getName())
                .fileSourceEnum(FileSourceEnum.valueOf(d.getFileSource()))
                .hash(d.getHash())
                .userEmail(d.getUserId())
                .status(DocumentQueueProcessingStatusEnum.valueOf(d.getProcessingStatus()))
                .createdAt(d.getCreationDate())
                .initiatorUserId(username)
                .build()).toList();
    }

    /** True when every row was already processed. */
    public boolean isCompleted(final List<DocumentQueue> savedDocs) {
        // An empty list counts as completed, since allMatch is true on no elements.
        return savedDocs.stream().allMatch(d -> COMPLETED.equals(d.getProcessingStatus()));
    }

    /** The request's local files whose content still has to come from the client. */
    public List<FileUploadDTO> determineFilesToBeUploadedFromLocal(final DocumentsDTO documents, final List<DocumentQueue> savedDocs) {
        // A local file counts when some saved row with its hash is not COMPLETED; the stored hash
        // is trimmed before comparing, the request's is not.
        return documents.getFiles().stream()
                .filter(f -> f.getFileSourceEnum() == FileSourceEnum.LOCAL)
                .filter(f -> savedDocs.stream().anyMatch(d -> d.getHash().trim().equals(f.getHash()) && !COMPLETED.equals(d.getProcessingStatus())))
                .toList();
    }

    /** The queued rows whose file is to be fetched from SharePoint. */
    public List<DocumentQueue> determineFilesToBeDownloadedFromSharepoint(final List<DocumentQueue> savedDocs) {
        // Works on the rows, not the request, so SharePoint files that reused a COMPLETED row are
        // left out.
        return savedDocs.stream()
                .filter(d -> FileSourceEnum.SHAREPOINT.name().equals(d.getFileSource()) && !COMPLETED.equals(d.getProcessingStatus()))
                .toList();
    }
}
