/*
 * Writes one row linking a shredding report to the misc analysis it belongs to.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_SHREDDING;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of shredding reports to the misc analysis they were made for. */
@Repository
@RequiredArgsConstructor
public class MiscAnalysisShreddingRepository {
    private final DSLContext dslContext;

    /**
     * No conflict clause and no workspace or existence check, unlike the document links; both ids
     * go in as given.
     */
    public void createLink(final int miscAnalysisId, final int shreddingReportId) {
        dslContext.insertInto(MISC_ANALYSIS_SHREDDING).set(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID, miscAnalysisId)
                .set(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID, shreddingReportId).execute();
    }
}
