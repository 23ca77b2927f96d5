/*
 * Answers two questions that ContextManager asks about workspaces: a workspace's id and name, and
 * whether a user's membership in it is active.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.Tables.USER_WORKSPACES;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;

import com.calvitra.usermanagement.Workspace;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class WorkspaceRepository {

    private final DSLContext dsl;

    /** The workspace with this id, or null when there is none. */
    public Workspace getWorkspaceDetails(final int workspaceId) {
        // Only the id and name are loaded into Workspace; fetchOne gives null when no row has the
        // id.
        return dsl.select(WORKSPACES.ID, WORKSPACES.NAME)
                .from(WORKSPACES)
                .where(WORKSPACES.ID.eq(workspaceId))
                .fetchOne(r -> new Workspace(r.value1(), r.value2()));
    }

    /** Whether the user is an active member of the workspace. */
    public boolean isActiveMember(final String username, final int workspaceId) {
        // fetchExists runs an EXISTS query, so no rows are loaded, and an inactive membership row
        // counts as not a member.
        return dsl.fetchExists(USER_WORKSPACES, USER_WORKSPACES.USER_NAME.eq(username)
                .and(USER_WORKSPACES.WORKSPACE_ID.eq(workspaceId))
                .and(USER_WORKSPACES.ACTIVE.isTrue()));
    }
}
