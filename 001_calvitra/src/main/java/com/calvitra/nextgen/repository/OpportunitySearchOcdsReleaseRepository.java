/*
 * Keeps each OCDS release once and prunes releases left without a record. insertIfNotExists lets a
 * caller detect a first sighting of a release. deleteOrphanedReleases removes releases whose ocid
 * no longer appears in any stored record.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RELEASE;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The OCDS releases seen so far (opportunity_search_ocds_release). */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchOcdsReleaseRepository {
    private final DSLContext dslContext;

    /** Stores the release unless its id is known; true when it was new. */
    public boolean insertIfNotExists(OpportunitySearchOcdsRelease release) {
        // onConflictDoNothing names no target, so a clash on any unique constraint skips the row.
        // The affected count is then 0 and the result is false; a fresh insert counts 1.
        return dslContext.insertInto(OPPORTUNITY_SEARCH_OCDS_RELEASE)
                .set(dslContext.newRecord(OPPORTUNITY_SEARCH_OCDS_RELEASE, release))
                .onConflictDoNothing().execute() > 0;
    }

    /** Drops the releases whose ocid has no stored record. */
    public void deleteOrphanedReleases() {
        // The correlated check compares ocid only, so a record with that ocid from any source
        // keeps the release.
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_OCDS_RELEASE)
                .where(DSL.notExists(DSL.selectOne().from(OPPORTUNITY_SEARCH_OCDS_RECORD)
                        .where(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.eq(OPPORTUNITY_SEARCH_OCDS_RELEASE.OCID))))
                .execute();
    }
}
