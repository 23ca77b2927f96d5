/*
 * Maps a user name and a workspace to the id of the user's active membership there, either for one
 * user or for many at once. Inactive memberships are treated as absent in both lookups.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.Tables.USER_WORKSPACES;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Repository;

/** Memberships of users in workspaces, each with its own number (the workspace user id). */
@Repository
@RequiredArgsConstructor
public class WorkspaceUsersRepository {

    private final DSLContext dsl;

    /** The id of the user's active membership of the workspace; AccessDeniedException when there is none. */
    public int getWorkspaceUserId(final Integer workspaceId, final String username) {
        final Integer id = dsl.select(USER_WORKSPACES.ID).from(USER_WORKSPACES)
                .where(USER_WORKSPACES.WORKSPACE_ID.eq(workspaceId))
                .and(USER_WORKSPACES.USER_NAME.eq(username))
                .and(USER_WORKSPACES.ACTIVE.isTrue())
                .fetchOne(USER_WORKSPACES.ID);
        // A missing or inactive membership is reported as AccessDeniedException, so
        // RequestContextService turns non-membership into a denial rather than a null id.
        if (id == null) {
            throw new AccessDeniedException("User " + username + " is not a member of workspace " + workspaceId);
        }
        return id;
    }

    /** The workspace user ids of these users' active memberships of the workspace, by user name. */
    public Map<String, Integer> getWorkspaceUserIds(final Integer workspaceId, final List<String> usernames) {
        // Users with no active membership are simply absent from the map: for users u1 and u2
        // where only u1 is active, the map has one entry. An empty list gives an empty map, and
        // fetchMap throws if a user name appears twice in the result.
        return dsl.select(USER_WORKSPACES.USER_NAME, USER_WORKSPACES.ID).from(USER_WORKSPACES)
                .where(USER_WORKSPACES.WORKSPACE_ID.eq(workspaceId))
                .and(USER_WORKSPACES.USER_NAME.in(usernames))
                .and(USER_WORKSPACES.ACTIVE.isTrue())
                .fetchMap(USER_WORKSPACES.USER_NAME, USER_WORKSPACES.ID);
    }
}
