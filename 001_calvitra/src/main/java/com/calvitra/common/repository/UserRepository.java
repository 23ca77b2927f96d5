package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.Tables.USERS;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class UserRepository {

    private final DSLContext dsl;

    /** The user's default workspace, or null when the user has none or does not exist. */
    public Integer getDefaultWorkspaceId(final String username) {
        return dsl.select(USERS.DEFAULT_WORKSPACE).from(USERS).where(USERS.USER_NAME.eq(username)).fetchOne(USERS.DEFAULT_WORKSPACE);
    }
}
