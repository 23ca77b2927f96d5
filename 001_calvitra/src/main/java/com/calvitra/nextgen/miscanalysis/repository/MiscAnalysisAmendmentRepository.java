/*
 * Writes one row linking a compare report to a misc analysis through jOOQ.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_AMENDMENT;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of compare reports to the misc analysis they were made for. */
@Repository
@RequiredArgsConstructor
public class MiscAnalysisAmendmentRepository {
    private final DSLContext dslContext;

    /**
     * Plain insert with no conflict clause and no check that either id exists or shares a
     * workspace, unlike linkDocument for document links.
     */
    public void createLink(Integer miscAnalysisId, Integer reportId) {
        dslContext.insertInto(MISC_ANALYSIS_AMENDMENT)
                .set(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID, miscAnalysisId)
                .set(MISC_ANALYSIS_AMENDMENT.COMPARE_REPORT_ID, reportId)
                .execute();
    }
}
