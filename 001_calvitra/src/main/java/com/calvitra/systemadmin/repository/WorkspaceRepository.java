/*
 * Finds a user's workspaces by joining workspace rows to membership rows and keeping only
 * memberships marked active.
 */
package com.calvitra.systemadmin.repository;

import static com.calvitra.documentstore.db.Tables.USER_WORKSPACES;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;

import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Registered under this explicit bean name instead of the default workspaceRepository.
 */
@Repository("SystemAdminWorkspaceRepository")
@RequiredArgsConstructor
public class WorkspaceRepository {

    private final DSLContext dsl;

    /** The workspaces the user is an active member of. */
    public List<WorkspacesRecord> getUserWorkspaces(final String username) throws SQLException {
        // Only WORKSPACES fields are selected, so fetchInto maps each row straight to a
        // WorkspacesRecord. The query has no ordering.
        return dsl.select(WORKSPACES.fields()).from(WORKSPACES)
                .join(USER_WORKSPACES).on(USER_WORKSPACES.WORKSPACE_ID.eq(WORKSPACES.ID))
                .where(USER_WORKSPACES.USER_NAME.eq(username).and(USER_WORKSPACES.ACTIVE.isTrue()))
                .fetchInto(WORKSPACES);
    }
}
