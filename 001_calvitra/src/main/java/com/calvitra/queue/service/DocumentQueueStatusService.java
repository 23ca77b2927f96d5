/*
 * Writes one DocumentQueueStatus history row per call through the repository. It expects a queue
 * row that already has its id, since the history row points to it.
 */
package com.calvitra.queue.service;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Records the status history of queued documents. */
@Service
@RequiredArgsConstructor
public class DocumentQueueStatusService {

    private final DocumentQueueStatusRepository documentQueueStatusRepository;

    /** The first history row of a queued document: its current processing status. */
    public void createQueueStatusForDocument(final DocumentQueue documentQueue) {
        final DocumentQueueStatus status = new DocumentQueueStatus();
        status.setDocumentQueueId(documentQueue.getId());
        status.setStatus(documentQueue.getProcessingStatus());
        // A row without a creation date gets the current time, so every history row has a
        // timestamp.
        status.setStatusTimestamp(documentQueue.getCreationDate() != null ? documentQueue.getCreationDate() : LocalDateTime.now());
        documentQueueStatusRepository.saveDocumentQueueStatus(status);
    }
}
