/*
 * Issues a single jOOQ update against the edit-locks table through the injected DSLContext.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.Tables.EDIT_LOCKS;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Edit locks on workspace settings and lists, one row per locked item of a resource kind. */
@Repository
@RequiredArgsConstructor
public class EditLockRepository {

    private final DSLContext dsl;

    /** Sets the lock flag of every item of the resource kind that the user holds. */
    public void updateAllLocksForUser(final String resource, final boolean lock, final String username) {
        // Rows held by other users are left untouched. The count of changed rows is dropped, so a
        // user who holds nothing of that kind is not an error. The resource value must match
        // exactly.
        dsl.update(EDIT_LOCKS)
                .set(EDIT_LOCKS.LOCKED, lock)
                .where(EDIT_LOCKS.RESOURCE.eq(resource).and(EDIT_LOCKS.LOCKED_BY.eq(username)))
                .execute();
    }
}
