/*
 * jOOQ access to three tables: collections, the documents in each, and shares that open a
 * collection to other workspace users. Reachability is checked in SQL, as owned by the workspace
 * user or named in a share row, while owner-only operations filter on OWNER_ID. A new document
 * starts AWAITING_UPLOAD, and later updates set its content and status, each stamping UPDATED_AT.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.Tables.RAG_COLLECTION;
import static com.calvitra.documentstore.db.Tables.RAG_COLLECTION_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.RAG_COLLECTION_SHARE;
import static com.calvitra.documentstore.db.Tables.USER_WORKSPACES;

import com.calvitra.documentstore.db.tables.records.RagCollectionDocumentRecord;
import com.calvitra.documentstore.db.tables.records.RagCollectionRecord;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;
import org.springframework.stereotype.Repository;

/** RAG collections, their documents and shares. */
@Repository
@RequiredArgsConstructor
public class CollectionRepository {

    /**
     * Document status values stored as text; addDocument writes AWAITING_UPLOAD, and the freshness
     * service writes INDEXED or FAILED.
     */
    public static final String AWAITING_UPLOAD = "AWAITING_UPLOAD";
    public static final String INDEXED = "INDEXED";
    public static final String FAILED = "FAILED";

    private final DSLContext dsl;

    /**
     * Returns the stored row through RETURNING, so columns the insert leaves to the database, such
     * as the id, come back filled.
     */
    public RagCollectionRecord createCollection(final int workspaceId, final int ownerId, final String name, final String createdBy) {
        return dsl.insertInto(RAG_COLLECTION)
                .set(RAG_COLLECTION.WORKSPACE_ID, workspaceId)
                .set(RAG_COLLECTION.OWNER_ID, ownerId)
                .set(RAG_COLLECTION.NAME, name)
                .set(RAG_COLLECTION.CREATED_BY, createdBy)
                .returning().fetchOne();
    }

    /** The collection when the workspace user owns it, else null. */
    public RagCollectionRecord findOwned(final int collectionId, final int ownerId) {
        // Filtering on both id and owner gives null for another user's collection, the same answer
        // as for an unknown id.
        return dsl.selectFrom(RAG_COLLECTION).where(RAG_COLLECTION.ID.eq(collectionId)).and(RAG_COLLECTION.OWNER_ID.eq(ownerId)).fetchOne();
    }

    /** The collection when it is in the workspace and the workspace user owns it or has been shared it, else null. */
    public RagCollectionRecord findAccessible(final int collectionId, final int workspaceUserId, final Integer workspaceId) {
        // The workspace must match as well as ownership or a share, so a share of a collection in
        // another workspace gives null; the subquery lists the ids shared with this user.
        return dsl.selectFrom(RAG_COLLECTION).where(RAG_COLLECTION.ID.eq(collectionId))
                .and(RAG_COLLECTION.WORKSPACE_ID.eq(workspaceId))
                .and(RAG_COLLECTION.OWNER_ID.eq(workspaceUserId).or(RAG_COLLECTION.ID.in(
                        dsl.select(RAG_COLLECTION_SHARE.COLLECTION_ID).from(RAG_COLLECTION_SHARE)
                                .where(RAG_COLLECTION_SHARE.WORKSPACE_USER_ID.eq(workspaceUserId)))))
                .fetchOne();
    }

    /** The collections of the workspace the user owns or has been shared, each with its owner's name, newest first. */
    public Result<Record> findAccessibleCollections(final int workspaceUserId, final int workspaceId) {
        // The inner join adds the owner's USER_NAME to each row, so a collection whose owner has
        // no USER_WORKSPACES row is left out; equal creation times put the higher id first.
        return dsl.select(RAG_COLLECTION.fields()).select(USER_WORKSPACES.USER_NAME)
                .from(RAG_COLLECTION).join(USER_WORKSPACES).on(USER_WORKSPACES.ID.eq(RAG_COLLECTION.OWNER_ID))
                .where(RAG_COLLECTION.WORKSPACE_ID.eq(workspaceId))
                .and(RAG_COLLECTION.OWNER_ID.eq(workspaceUserId).or(RAG_COLLECTION.ID.in(
                        dsl.select(RAG_COLLECTION_SHARE.COLLECTION_ID).from(RAG_COLLECTION_SHARE)
                                .where(RAG_COLLECTION_SHARE.WORKSPACE_USER_ID.eq(workspaceUserId)))))
                .orderBy(RAG_COLLECTION.CREATED_AT.desc(), RAG_COLLECTION.ID.desc())
                .fetch();
    }

    public boolean deleteOwned(final int collectionId, final int ownerId) {
        // True when a row was removed; false alike for an unknown id and for a collection owned by
        // someone else.
        return dsl.deleteFrom(RAG_COLLECTION).where(RAG_COLLECTION.ID.eq(collectionId)).and(RAG_COLLECTION.OWNER_ID.eq(ownerId)).execute() > 0;
    }

    /**
     * One insert per target; ON CONFLICT DO NOTHING turns a repeated share into a no-op, so
     * calling again with the same users adds nothing and raises nothing.
     */
    public void share(final int collectionId, final Collection<Integer> workspaceUserIds, final int sharedBy) {
        for (Integer target : workspaceUserIds) {
            dsl.insertInto(RAG_COLLECTION_SHARE)
                    .set(RAG_COLLECTION_SHARE.COLLECTION_ID, collectionId)
                    .set(RAG_COLLECTION_SHARE.WORKSPACE_USER_ID, target)
                    .set(RAG_COLLECTION_SHARE.SHARED_BY, sharedBy)
                    .onConflictDoNothing().execute();
        }
    }

    /**
     * A new document always starts AWAITING_UPLOAD with no content set; saveContent and setStatus
     * fill those in later.
     */
    public RagCollectionDocumentRecord addDocument(final int collectionId, final String name, final String hash,
                                                   final String sourceType, final String uploadedBy) {
        return dsl.insertInto(RAG_COLLECTION_DOCUMENT)
                .set(RAG_COLLECTION_DOCUMENT.COLLECTION_ID, collectionId)
                .set(RAG_COLLECTION_DOCUMENT.NAME, name)
                .set(RAG_COLLECTION_DOCUMENT.HASH, hash)
                .set(RAG_COLLECTION_DOCUMENT.SOURCE_TYPE, sourceType)
                .set(RAG_COLLECTION_DOCUMENT.STATUS, AWAITING_UPLOAD)
                .set(RAG_COLLECTION_DOCUMENT.UPLOADED_BY, uploadedBy)
                .returning().fetchOne();
    }

    public List<RagCollectionDocumentRecord> findDocuments(final Collection<Integer> collectionIds) {
        // Rows come grouped by collection, then by name and id, so a file held by two collections
        // appears once for each.
        return dsl.selectFrom(RAG_COLLECTION_DOCUMENT).where(RAG_COLLECTION_DOCUMENT.COLLECTION_ID.in(collectionIds))
                .orderBy(RAG_COLLECTION_DOCUMENT.COLLECTION_ID, RAG_COLLECTION_DOCUMENT.NAME, RAG_COLLECTION_DOCUMENT.ID)
                .fetch();
    }

    public RagCollectionDocumentRecord findDocument(final int documentId) {
        // Null when no document has that id; no owner or workspace check is made here.
        return dsl.selectFrom(RAG_COLLECTION_DOCUMENT).where(RAG_COLLECTION_DOCUMENT.ID.eq(documentId)).fetchOne();
    }

    public void deleteDocuments(final Collection<Integer> documentIds) {
        // Deletes by id only, with no collection or owner filter, so access is left to the caller.
        dsl.deleteFrom(RAG_COLLECTION_DOCUMENT).where(RAG_COLLECTION_DOCUMENT.ID.in(documentIds)).execute();
    }

    public void saveContent(final int documentId, final byte[] content) {
        // Stores the raw bytes and stamps UPDATED_AT; the status is left unchanged.
        dsl.update(RAG_COLLECTION_DOCUMENT).set(RAG_COLLECTION_DOCUMENT.CONTENT, content)
                .set(RAG_COLLECTION_DOCUMENT.UPDATED_AT, OffsetDateTime.now())
                .where(RAG_COLLECTION_DOCUMENT.ID.eq(documentId)).execute();
    }

    public void setStatus(final int documentId, final String status) {
        // Also stamps UPDATED_AT, so the row shows when its status or content last changed.
        dsl.update(RAG_COLLECTION_DOCUMENT).set(RAG_COLLECTION_DOCUMENT.STATUS, status)
                .set(RAG_COLLECTION_DOCUMENT.UPDATED_AT, OffsetDateTime.now())
                .where(RAG_COLLECTION_DOCUMENT.ID.eq(documentId)).execute();
    }
}
