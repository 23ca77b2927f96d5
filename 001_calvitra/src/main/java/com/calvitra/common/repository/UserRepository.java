/*
 * Reads single columns of the users row matched by user name, through jOOQ.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.Tables.USERS;

import java.time.LocalDate;
import java.time.ZoneId;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class UserRepository {

    private final DSLContext dsl;

    /** The user's default workspace, or null when the user has none or does not exist. */
    public Integer getDefaultWorkspaceId(final String username) {
        // fetchOne returns null when no row matches and throws TooManyRowsException when more than
        // one row has the name.
        return dsl.select(USERS.DEFAULT_WORKSPACE).from(USERS).where(USERS.USER_NAME.eq(username)).fetchOne(USERS.DEFAULT_WORKSPACE);
    }

    /** The start of the day of the user's last sign-in, in epoch milliseconds; 0 when never. */
    public long getLastSignInTime(final String username) {
        final LocalDate lastSignIn = dsl.select(USERS.LAST_SIGN_IN).from(USERS).where(USERS.USER_NAME.eq(username))
                .fetchOne(USERS.LAST_SIGN_IN);
        // The stored value is a date with no time, so it is taken as midnight in the JVM's default
        // zone. Every sign-in on the same day maps to the same value, and the result shifts if
        // that zone changes.
        return lastSignIn == null ? 0L : lastSignIn.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
