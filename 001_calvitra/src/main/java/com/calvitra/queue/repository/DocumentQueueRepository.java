package com.calvitra.queue.repository;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.records.DocumentQueueRecord;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The document_queue rows of queued uploads. */
@Repository
@RequiredArgsConstructor
public class DocumentQueueRepository {

    private final DSLContext dsl;

    /** Inserts the row and returns it with its id. */
    public DocumentQueue saveDocument(final DocumentQueue document) {
        final DocumentQueueRecord record = dsl.newRecord(DOCUMENT_QUEUE, document);
        record.changed(DOCUMENT_QUEUE.ID, false);
        record.store();
        return record.into(DocumentQueue.class);
    }

    public void updateDocument(final DocumentQueue document) {
        final DocumentQueueRecord record = dsl.newRecord(DOCUMENT_QUEUE, document);
        record.changed(DOCUMENT_QUEUE.ID, false);
        dsl.update(DOCUMENT_QUEUE).set(record).where(DOCUMENT_QUEUE.ID.eq(document.getId())).execute();
    }

    /** The latest live row of the same content (hash) queued for the folder, if any. */
    public Optional<DocumentQueue> findLatestByHash(final int workspaceId, final Integer folderId, final String hash) {
        return dsl.selectFrom(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId).and(DOCUMENT_QUEUE.FOLDER_ID.eq(folderId))
                        .and(DOCUMENT_QUEUE.HASH.eq(hash)).and(DOCUMENT_QUEUE.DELETED_AT.isNull()))
                .orderBy(DOCUMENT_QUEUE.ID.desc()).limit(1).fetchOptionalInto(DocumentQueue.class);
    }
}
