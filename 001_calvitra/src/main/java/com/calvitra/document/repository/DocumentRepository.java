/*
 * Reads and writes the DOCUMENTS and FOLDERS tables through jOOQ, and uses raw SQL on per-folder
 * schemas for stored content and the document theme view. Folder listings are ordered by position,
 * then id. createDocument appends at the folder's highest position plus one, and
 * moveDocumentPosition renumbers the folder 1..n under row locks. The ignore-list flag and the
 * view refresh are separate calls that the caller combines.
 */
package com.calvitra.document.repository;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;
import static com.calvitra.documentstore.db.tables.Folders.FOLDERS;

import com.calvitra.documentstore.VTDocument;
import com.calvitra.dto.GroupViewItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The legacy documents table (documents of folders). */
@Repository
@RequiredArgsConstructor
public class DocumentRepository {

    private final DSLContext dsl;

    public List<VTDocument> getDocumentsInFolder(final int folderId) {
        // Unlike the next overload, this one does not check the workspace.
        return dsl.selectFrom(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.eq(folderId)).orderBy(DOCUMENTS.POSITION, DOCUMENTS.ID).fetchInto(VTDocument.class);
    }

    public List<VTDocument> getDocumentsInFolder(final int workspaceId, final int folderId) {
        return dsl.selectFrom(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.eq(folderId).and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(DOCUMENTS.POSITION, DOCUMENTS.ID).fetchInto(VTDocument.class);
    }

    /** The workspace's document, or null when the workspace has no such document. */
    public VTDocument getDocument(final int workspaceId, final int documentId) {
        // fetchOneInto gives null when no row matches.
        return dsl.selectFrom(DOCUMENTS).where(DOCUMENTS.ID.eq(documentId).and(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))).fetchOneInto(VTDocument.class);
    }

    public void updateDocumentStatus(final int documentId, final String status) throws SQLException {
        // An unknown id updates no rows and raises no error.
        dsl.update(DOCUMENTS).set(DOCUMENTS.STATUS, status).where(DOCUMENTS.ID.eq(documentId)).execute();
    }

    /**
     * Adds the document at the end of its folder and returns its id. A name already used in the
     * folder gives a SQLException whose cause is the database's unique-violation error.
     */
    public int createDocument(final VTDocument document) throws SQLException {
        try {
            // The position is computed by a subquery inside the same insert. An empty folder gets
            // coalesce(null, 0) + 1 = 1.
            return dsl.transactionResult(cfg -> DSL.using(cfg).insertInto(DOCUMENTS)
                    .set(DOCUMENTS.WORKSPACE_ID, document.getWorkspaceId())
                    .set(DOCUMENTS.FOLDER_ID, document.getFolderId())
                    .set(DOCUMENTS.NAME, document.getName())
                    .set(DOCUMENTS.DICTIONARY_ID, document.getDictionaryId())
                    .set(DOCUMENTS.STATUS, document.getStatus())
                    .set(DOCUMENTS.POSITION, DSL.select(DSL.coalesce(DSL.max(DOCUMENTS.POSITION), 0).plus(1))
                            .from(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.eq(document.getFolderId())))
                    .returning(DOCUMENTS.ID).fetchOne(DOCUMENTS.ID));
        } catch (DataAccessException | org.springframework.dao.DataAccessException e) {
            // Walks the cause chain to the first SQLException, such as the driver's error wrapped
            // by jOOQ and then by Spring.
            Throwable cause = e.getCause();
            while (cause != null && !(cause instanceof SQLException)) {
                cause = cause.getCause();
            }
            // The outer exception's message is kept. When the chain holds no SQLException, the
            // original exception becomes the cause.
            throw new SQLException(e.getMessage(), cause == null ? e : cause);
        }
    }

    public String getDocDetectedLanguage(final int documentId) {
        // Null for an unknown document or one with no detected language.
        return dsl.select(DOCUMENTS.DETECTED_LANGUAGE).from(DOCUMENTS).where(DOCUMENTS.ID.eq(documentId)).fetchOne(DOCUMENTS.DETECTED_LANGUAGE);
    }

    /** The newest document of the folder whose name matches the LIKE pattern. */
    public Optional<VTDocument> getLatestDocumentWithNameLikeFilter(final Integer workspaceId, final Integer folderId, final String nameLike) {
        // nameLike is passed as a LIKE pattern, so "%" and "_" in it act as wildcards; the highest
        // id wins.
        return dsl.selectFrom(DOCUMENTS).where(DOCUMENTS.WORKSPACE_ID.eq(workspaceId).and(DOCUMENTS.FOLDER_ID.eq(folderId))
                .and(DOCUMENTS.NAME.like(nameLike))).orderBy(DOCUMENTS.ID.desc()).limit(1).fetchOptionalInto(VTDocument.class);
    }

    /**
     * Puts the source document before or after the destination document and numbers the folder's
     * documents 1..n again; returns the documents whose position changed.
     */
    public List<VTDocument> moveDocumentPosition(final int folderId, final int srcDocId, final int destDocId, final boolean moveBefore) {
        // The whole move runs in one transaction; forUpdate locks the folder's rows, so concurrent
        // moves in the folder wait for each other.
        return dsl.transactionResult(cfg -> {
            final DSLContext tx = DSL.using(cfg);
            final List<VTDocument> docs = new ArrayList<>(tx.selectFrom(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.eq(folderId))
                    .orderBy(DOCUMENTS.POSITION, DOCUMENTS.ID).forUpdate().fetchInto(VTDocument.class));
            final VTDocument src = docs.stream().filter(d -> d.getId() == srcDocId).findFirst().orElse(null);
            // A missing source or destination, or a move onto itself, changes nothing and returns
            // an empty list.
            if (src == null || srcDocId == destDocId || docs.stream().noneMatch(d -> d.getId() == destDocId)) {
                return List.<VTDocument>of();
            }
            // The source is removed first and the destination found in the shortened list.
            // Example: A1 B2 C3 D4, moving A after C gives [B, C, D], dest 1, insert at 2, and so
            // [B, C, A, D]. B, C and A change positions, and D keeps 4.
            docs.remove(src);
            int dest = 0;
            // Always ends, because the destination's presence was checked above.
            while (docs.get(dest).getId() != destDocId) {
                dest++;
            }
            docs.add(moveBefore ? dest : dest + 1, src);
            final List<VTDocument> moved = new ArrayList<>();
            for (int i = 0; i < docs.size(); i++) {
                final VTDocument d = docs.get(i);
                // Only rows whose position is null or different are updated and returned, each
                // carrying its new position.
                if (d.getPosition() == null || d.getPosition() != i + 1) {
                    d.setPosition(i + 1);
                    tx.update(DOCUMENTS).set(DOCUMENTS.POSITION, i + 1).where(DOCUMENTS.ID.eq(d.getId())).execute();
                    moved.add(d);
                }
            }
            return moved;
        });
    }

    /** Stored content size in bytes per document id (documents without content are left out). */
    public Map<Integer, Integer> queryDocumentsContentSizes(final int folderId, final List<Integer> documentIds) {
        final Map<Integer, Integer> sizes = new HashMap<>();
        // An empty id list returns at once, without a query.
        if (documentIds.isEmpty()) {
            return sizes;
        }
        // The cast to Object binds the whole array as the one any(?) parameter instead of
        // spreading it as varargs; octet_length counts bytes.
        dsl.fetch("select id, octet_length(content) from folder" + folderId + ".bigfile where id = any(?)", (Object) documentIds.toArray(new Integer[0]))
                .forEach(r -> sizes.put(r.get(0, Integer.class), r.get(1, Integer.class)));
        return sizes;
    }

    /** Whether the folder's document theme view was rebuilt since the discovery ignore list last changed. */
    public boolean hasDiscoveryIgnoreListBeenUpdated(final int folderId) {
        // Boolean.TRUE.equals makes a missing folder or a null flag read as false.
        return Boolean.TRUE.equals(dsl.select(FOLDERS.DOC_IGNORE_LIST_UPDATED).from(FOLDERS).where(FOLDERS.ID.eq(folderId))
                .fetchOne(FOLDERS.DOC_IGNORE_LIST_UPDATED));
    }

    public void updateDiscoveryIgnoreListUpdated(final int folderId) {
        // Only ever sets the flag to true; nothing in this class clears it.
        dsl.update(FOLDERS).set(FOLDERS.DOC_IGNORE_LIST_UPDATED, true).where(FOLDERS.ID.eq(folderId)).execute();
    }

    /** Whether the folder's document theme view holds rows. */
    public boolean hasDocumentGroupViewData(final int folderId) {
        // DSL.name quotes the schema and table as identifiers; one row is enough to answer.
        return dsl.fetchExists(DSL.selectOne().from(DSL.table(DSL.name("folder" + folderId, "doc_group_view"))));
    }

    public void refreshDocGroupView(final int folderId) {
        // Without CONCURRENTLY, PostgreSQL keeps readers of the view waiting until the refresh
        // ends.
        dsl.execute("REFRESH MATERIALIZED VIEW folder" + folderId + ".doc_group_view");
    }

    /** The document's themes with their distinct term counts and occurrences. */
    public List<GroupViewItem> getDocGroupView(final int folderId, final int docId) {
        // Largest totals first; themes with equal totals are ordered by name.
        return dsl.resultQuery("select doc_id, group_name, group_count, group_total from folder" + folderId + ".doc_group_view"
                        + " where doc_id = ? order by group_total desc, group_name", docId)
                .fetch(r -> new GroupViewItem(r.get(0, Integer.class), r.get(1, String.class), null, r.get(2, Long.class), r.get(3, Long.class)));
    }

    /** The id of the folder's document of that name; -1 when there is none. */
    public int getDocIdForFolderIdAndDocRef(final int folderId, final String docRef) {
        // A null id (no such name in the folder) is mapped to the sentinel -1.
        final Integer id = dsl.select(DOCUMENTS.ID).from(DOCUMENTS).where(DOCUMENTS.FOLDER_ID.eq(folderId).and(DOCUMENTS.NAME.eq(docRef))).fetchOne(DOCUMENTS.ID);
        return id == null ? -1 : id;
    }
}
