/*
 * jOOQ access to the folders table, plus SQL against each folder's own schema, named "folder"
 * followed by the id. Creating a folder inserts its row and then calls create_folder_schema in the
 * same transaction; deleting goes through the delete_folder routine. Listings sort
 * case-insensitively by name, with the id breaking ties. The theme view is a materialized view
 * inside the folder schema and must be refreshed before it can be read.
 */
package com.calvitra.folder;

import static com.calvitra.documentstore.db.tables.Folders.FOLDERS;

import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.db.Routines;
import com.calvitra.dto.GroupViewItem;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The legacy folders table; each folder's content lives in its own schema folder&lt;id&gt;. */
@Repository
@RequiredArgsConstructor
public class FolderRepository {

    private final DSLContext dsl;

    public List<Folder> getRootFolders(final int workspaceId) {
        // Root folders are those with no parent; sorting by lower(name) and then id keeps the
        // order stable when names differ only in case.
        return dsl.selectFrom(FOLDERS).where(FOLDERS.WORKSPACE_ID.eq(workspaceId).and(FOLDERS.PARENT_ID.isNull()))
                .orderBy(FOLDERS.NAME.lower(), FOLDERS.ID).fetchInto(Folder.class);
    }

    public List<Folder> getSubFolders(final int folderId) {
        return dsl.selectFrom(FOLDERS).where(FOLDERS.PARENT_ID.eq(folderId)).orderBy(FOLDERS.NAME.lower(), FOLDERS.ID).fetchInto(Folder.class);
    }

    public List<Folder> getFolders(final int workspaceId) {
        return dsl.selectFrom(FOLDERS).where(FOLDERS.WORKSPACE_ID.eq(workspaceId)).orderBy(FOLDERS.NAME.lower(), FOLDERS.ID).fetchInto(Folder.class);
    }

    /** The folder when it belongs to the workspace, else null. */
    public Folder getFolder(final int workspaceId, final int folderId) {
        // Matching the workspace together with the id lets callers read null as "absent or in
        // another workspace".
        return dsl.selectFrom(FOLDERS).where(FOLDERS.ID.eq(folderId).and(FOLDERS.WORKSPACE_ID.eq(workspaceId))).fetchOneInto(Folder.class);
    }

    public void updateFolderStatus(final int folderId, final String status) {
        dsl.update(FOLDERS).set(FOLDERS.STATUS, status).where(FOLDERS.ID.eq(folderId)).execute();
    }

    public void setFolderReanalyseDiscovery(final int folderId, final boolean reanalyse) {
        dsl.update(FOLDERS).set(FOLDERS.UPDATE_DISCOVERY, reanalyse).where(FOLDERS.ID.eq(folderId)).execute();
    }

    /** Bytes of the stored content of the folder's documents (0 for a folder of another workspace). */
    public long getFolderDocumentsSize(final int folderId, final int workspaceId) {
        // The workspace check runs before the folder id is put into a schema name.
        if (getFolder(workspaceId, folderId) == null) {
            return 0;
        }
        // Sums the byte length of every bigfile content whose document is in this folder; coalesce
        // turns "no documents" into 0. Two documents of 1000 and 500 bytes give 1500.
        final Long size = dsl.fetchOne("select coalesce(sum(octet_length(b.content)), 0) from folder" + folderId
                + ".bigfile b join documents d on d.id = b.id where d.folder_id = ?", folderId).get(0, Long.class);
        return size == null ? 0 : size;
    }

    /** Inserts the folder and makes its schema in one transaction; returns the new id. */
    public int createFolder(final Folder folder) {
        return dsl.transactionResult(cfg -> {
            final DSLContext tx = DSL.using(cfg);
            // returning(FOLDERS.ID) fetches the generated id; UPDATE_DISCOVERY always starts
            // false, whatever the folder object holds.
            final Integer id = tx.insertInto(FOLDERS)
                    .set(FOLDERS.WORKSPACE_ID, folder.getWorkspaceId())
                    .set(FOLDERS.PARENT_ID, folder.getParentId())
                    .set(FOLDERS.NAME, folder.getName())
                    .set(FOLDERS.DICTIONARY_ID, folder.getDictionaryId())
                    .set(FOLDERS.STATS, folder.getStats())
                    .set(FOLDERS.STATUS, folder.getStatus())
                    .set(FOLDERS.UPDATE_DISCOVERY, false)
                    .returning(FOLDERS.ID).fetchOne(FOLDERS.ID);
            // The schema is created after the row, in the same transaction, so a failure here also
            // rolls back the row and no folder row is left without its schema.
            tx.execute("select create_folder_schema(?)", id);
            return id;
        });
    }

    /** Saves every column of the folder; in a nested transaction so a failed name can be retried. */
    public void updateFolder(final Folder folder) {
        // The where clause takes its id from the same object, so folder.getId() must be set.
        dsl.transaction(cfg -> DSL.using(cfg).update(FOLDERS)
                .set(DSL.using(cfg).newRecord(FOLDERS, folder))
                .where(FOLDERS.ID.eq(folder.getId())).execute());
    }

    public void renameFolder(final int workspaceId, final int folderId, final String name) {
        // Because the workspace is in the where clause, a folder of another workspace is not
        // changed; zero rows are updated.
        dsl.transaction(cfg -> DSL.using(cfg).update(FOLDERS).set(FOLDERS.NAME, name)
                .where(FOLDERS.ID.eq(folderId).and(FOLDERS.WORKSPACE_ID.eq(workspaceId))).execute());
    }

    /** Deletes the folder, its subfolders, their documents and schemas (delete_folder). */
    public void deleteFolder(final Integer folderId) {
        Routines.deleteFolder(dsl.configuration(), folderId);
    }

    /** Whether the folder theme view was rebuilt since the discovery ignore list last changed. */
    public boolean hasDiscoveryIgnoreListBeenUpdated(final int folderId) {
        // Boolean.TRUE.equals treats a missing folder or a null column as false.
        return Boolean.TRUE.equals(dsl.select(FOLDERS.FOLDER_IGNORE_LIST_UPDATED).from(FOLDERS).where(FOLDERS.ID.eq(folderId))
                .fetchOne(FOLDERS.FOLDER_IGNORE_LIST_UPDATED));
    }

    public void updateDiscoveryIgnoreListUpdated(final int folderId) {
        dsl.update(FOLDERS).set(FOLDERS.FOLDER_IGNORE_LIST_UPDATED, true).where(FOLDERS.ID.eq(folderId)).execute();
    }

    /** Whether the folder theme view has been filled and holds rows. */
    public boolean hasFolderGroupViewData(final int folderId) {
        // PostgreSQL refuses to read a materialized view that has never been populated, so
        // ispopulated is checked first, and && runs the existence query only when it is true. A
        // missing view gives null and so false.
        final Boolean populated = dsl.resultQuery("select ispopulated from pg_matviews where schemaname = ? and matviewname = 'folder_group_view'",
                "folder" + folderId).fetchOne(0, Boolean.class);
        return Boolean.TRUE.equals(populated) && dsl.fetchExists(DSL.selectOne().from(DSL.table(DSL.name("folder" + folderId, "folder_group_view"))));
    }

    public void refreshFolderGroupView(final int folderId) {
        // Recomputes the whole view; after the first refresh that yields rows,
        // hasFolderGroupViewData returns true.
        dsl.execute("REFRESH MATERIALIZED VIEW folder" + folderId + ".folder_group_view");
    }

    /** The folder's themes: per document and theme, and per theme over the folder (docId null). */
    public List<GroupViewItem> getFolderGroupView(final int folderId) {
        // Rows sort by theme total, descending, then by theme name, with the folder-wide row
        // (doc_id null) first within each theme; the third GroupViewItem argument is always null
        // here.
        return dsl.resultQuery("select doc_id, group_name, group_count, group_total from folder" + folderId + ".folder_group_view"
                        + " order by group_total desc, group_name, doc_id nulls first")
                .fetch(r -> new GroupViewItem(r.get(0, Integer.class), r.get(1, String.class), null, r.get(2, Long.class), r.get(3, Long.class)));
    }
}
