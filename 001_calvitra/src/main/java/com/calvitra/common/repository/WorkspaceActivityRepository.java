/*
 * Appends one row to the workspace-activity table per call; nothing here reads or deletes rows.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.Tables.WORKSPACE_ACTIVITY;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class WorkspaceActivityRepository {

    private final DSLContext dsl;

    /**
     * The event code and description are stored exactly as the caller gives them. documentId and
     * folderId may be null, and each call inserts a new row even when it duplicates an earlier
     * one.
     */
    public void logActivity(final Integer workspaceId, final String username, final int event, final String description,
                            final Integer documentId, final Integer folderId) {
        dsl.insertInto(WORKSPACE_ACTIVITY)
                .set(WORKSPACE_ACTIVITY.WORKSPACE_ID, workspaceId)
                .set(WORKSPACE_ACTIVITY.USER_NAME, username)
                .set(WORKSPACE_ACTIVITY.EVENT, event)
                .set(WORKSPACE_ACTIVITY.DESCRIPTION, description)
                .set(WORKSPACE_ACTIVITY.DOCUMENT_ID, documentId)
                .set(WORKSPACE_ACTIVITY.FOLDER_ID, folderId)
                .execute();
    }
}
