/*
 * Reads and writes document_queue through jOOQ: inserts and updates queue rows, looks up rows, and
 * builds and inserts the row for a nextgen document. Every lookup orders by id descending with
 * limit 1, so the most recently inserted match wins. Rows with DELETED_AT set are skipped by the
 * hash and active-flow lookups but not by findByNextgenDocumentId.
 */
package com.calvitra.queue.repository;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.records.DocumentQueueRecord;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;

import java.time.LocalDateTime;
import java.util.List;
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
        // Marking ID unchanged keeps it out of the INSERT so the database assigns it; store() then
        // loads the generated id into the record, and into() copies it back to the returned pojo.
        record.changed(DOCUMENT_QUEUE.ID, false);
        record.store();
        return record.into(DocumentQueue.class);
    }

    public void updateDocument(final DocumentQueue document) {
        final DocumentQueueRecord record = dsl.newRecord(DOCUMENT_QUEUE, document);
        record.changed(DOCUMENT_QUEUE.ID, false);
        // Writes the record's changed fields, except ID, onto the row with the pojo's id; if no
        // row has that id, nothing changes.
        dsl.update(DOCUMENT_QUEUE).set(record).where(DOCUMENT_QUEUE.ID.eq(document.getId())).execute();
    }

    /** The latest live row of the same content (hash) queued for the folder, if any. */
    public Optional<DocumentQueue> findLatestByHash(final int workspaceId, final Integer folderId, final String hash) {
        // Matches on workspace, folder and hash together, so the same content in another folder or
        // workspace is not found.
        return dsl.selectFrom(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId).and(DOCUMENT_QUEUE.FOLDER_ID.eq(folderId))
                        .and(DOCUMENT_QUEUE.HASH.eq(hash)).and(DOCUMENT_QUEUE.DELETED_AT.isNull()))
                .orderBy(DOCUMENT_QUEUE.ID.desc()).limit(1).fetchOptionalInto(DocumentQueue.class);
    }

    /** The latest queue row of the nextgen document, if any. */
    public Optional<DocumentQueue> findByNextgenDocumentId(final int nextgenDocumentId) {
        // Does not filter on DELETED_AT, so a soft-deleted newest row is still returned.
        return dsl.selectFrom(DOCUMENT_QUEUE).where(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .orderBy(DOCUMENT_QUEUE.ID.desc()).limit(1).fetchOptionalInto(DocumentQueue.class);
    }

    /** Queues a nextgen document of an entity for analysis; returns the stored row. */
    public DocumentQueue createSaveNewNextGenDocument(final FileUploadDTO file, final String username, final int nextgenDocumentId,
                                                      final int workspaceId, final Integer entityId, final EntityTypeEnum entityType,
                                                      final DocumentQueueProcessingStatusEnum status, final String flowId) {
        // Fills only the columns set below; the folder, the deletion time and any other column
        // stay null.
        final DocumentQueue row = new DocumentQueue();
        row.setName(file.getFileName());
        row.setHash(file.getHash());
        // The file source must not be null, since name() is called on it.
        row.setFileSource(file.getFileSourceEnum().name());
        row.setUserId(username);
        row.setWorkspaceId(workspaceId);
        row.setNextgenDocumentId(nextgenDocumentId);
        row.setEntityId(entityId);
        // Maps by constant name: entityType's name must also exist in DocumentEntityType, or
        // valueOf throws IllegalArgumentException.
        row.setEntityType(DocumentEntityType.valueOf(entityType.name()));
        row.setProcessingStatus(status.name());
        row.setFlowId(flowId);
        // The creation time is the server's local clock with no zone.
        row.setCreationDate(LocalDateTime.now());
        return saveDocument(row);
    }

    /** The flow id of the document's latest queue row that is still being processed, if any. */
    public Optional<String> findActiveFlowIdByNextgenDocumentId(final int nextgenDocumentId) {
        // Filters by status before ordering, so it returns the newest row still QUEUED or
        // AWAITING_SSE even when a later row of the same document has already completed.
        return dsl.select(DOCUMENT_QUEUE.FLOW_ID).from(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId).and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                        .and(DOCUMENT_QUEUE.PROCESSING_STATUS.in(List.of(DocumentQueueProcessingStatusEnum.QUEUED.name(),
                                DocumentQueueProcessingStatusEnum.AWAITING_SSE.name()))))
                .orderBy(DOCUMENT_QUEUE.ID.desc()).limit(1).fetchOptional(DOCUMENT_QUEUE.FLOW_ID);
    }
}
