/*
 * Appends status rows to document_queue_status; this class only inserts, so each call adds to the
 * history.
 */
package com.calvitra.queue.repository;

import static com.calvitra.documentstore.db.tables.DocumentQueueStatus.DOCUMENT_QUEUE_STATUS;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The status history of queued documents (document_queue_status). */
@Repository
@RequiredArgsConstructor
public class DocumentQueueStatusRepository {

    private final DSLContext dsl;

    public void saveDocumentQueueStatus(final DocumentQueueStatus status) {
        // insert() always writes a new row, so saving the same pojo twice stores two rows unless a
        // database constraint refuses it.
        dsl.newRecord(DOCUMENT_QUEUE_STATUS, status).insert();
    }
}
