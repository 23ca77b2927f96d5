/*
 * Implements UserService with direct jOOQ queries, except for the default workspace, which is
 * delegated to UserRepository. Recording a sign-in writes two separate values: a date on the user
 * row and a timestamp on the membership row. The banner is assembled from up to four name-value
 * rows in the workspace's property table.
 */
package com.calvitra.common.service;

import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.USER_WORKSPACES;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_PROPERTIES;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.dto.BannerProperties;
import com.calvitra.usermanagement.UserWorkspace;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

@Service("CommonUserService")
@RequiredArgsConstructor
public class CommonUserService implements UserService {

    /**
     * Property names of the banner rows; package-visible so other code in the package can use the
     * same keys.
     */
    static final String BANNER_BACKGROUND = "banner_background";
    static final String BANNER_COLOUR = "banner_colour";
    static final String BANNER_ENABLED = "banner_enabled";
    static final String BANNER_MESSAGE = "banner_message";

    private final DSLContext dsl;
    private final UserRepository userRepository;

    @Override
    public Integer getDefaultWorkspaceId(final String username) {
        return userRepository.getDefaultWorkspaceId(username);
    }

    @Override
    public void updateUserAndWorkspaceLoginTime(final String username, final int workspaceId) {
        // The user row is updated first, then the membership row, as two separate statements; a
        // membership that does not exist simply updates nothing.
        updateUserLoginTime(username);
        dsl.update(USER_WORKSPACES).set(USER_WORKSPACES.LAST_LOGIN, OffsetDateTime.now())
                .where(USER_WORKSPACES.USER_NAME.eq(username).and(USER_WORKSPACES.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    @Override
    public void updateUserLoginTime(final String username) {
        // Only the date is stored, in the JVM's zone, so repeated sign-ins on one day leave the
        // same value.
        dsl.update(USERS).set(USERS.LAST_SIGN_IN, LocalDate.now()).where(USERS.USER_NAME.eq(username)).execute();
    }

    @Override
    public List<UserWorkspace> getUserWorkspaces(final String username) {
        // Lists every membership, active or not, carrying the active flag to the caller and sorted
        // by workspace name.
        return dsl.select(WORKSPACES.ID, WORKSPACES.NAME, USER_WORKSPACES.ACTIVE)
                .from(USER_WORKSPACES).join(WORKSPACES).on(WORKSPACES.ID.eq(USER_WORKSPACES.WORKSPACE_ID))
                .where(USER_WORKSPACES.USER_NAME.eq(username))
                .orderBy(WORKSPACES.NAME)
                .fetch(r -> new UserWorkspace(r.value1(), r.value2(), r.value3()));
    }

    @Override
    public BannerProperties getBannerPropertiesOrNull(final int workspaceId) {
        final Map<String, String> values = dsl.select(WORKSPACE_PROPERTIES.NAME, WORKSPACE_PROPERTIES.VALUE)
                .from(WORKSPACE_PROPERTIES)
                .where(WORKSPACE_PROPERTIES.WORKSPACE_ID.eq(workspaceId)
                        .and(WORKSPACE_PROPERTIES.NAME.in(BANNER_BACKGROUND, BANNER_COLOUR, BANNER_ENABLED, BANNER_MESSAGE)))
                .fetchMap(WORKSPACE_PROPERTIES.NAME, WORKSPACE_PROPERTIES.VALUE);
        // The result is null only when none of the four properties exist; if some exist, the
        // missing ones come through as null fields.
        if (values.isEmpty()) {
            return null;
        }
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true, while
        // "yes" or a missing value gives false.
        return new BannerProperties(values.get(BANNER_BACKGROUND), values.get(BANNER_COLOUR),
                Boolean.valueOf(values.get(BANNER_ENABLED)), values.get(BANNER_MESSAGE));
    }
}
