/*
 * Inserts one OPPORTUNITY_SHREDDING row tying a shredding report to an opportunity; the
 * opportunity report queries reach their reports through this link.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SHREDDING;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of shredding reports to the opportunity they were made for. */
@Repository
@RequiredArgsConstructor
public class OpportunityShreddingRepository {
    private final DSLContext dslContext;

    public void createSaveNewOpportunityShredding(final int opportunityId, final int shreddingReportId) {
        // Nothing checks first that the opportunity or the report exists; only the database's own
        // constraints can reject a bad pair.
        dslContext.insertInto(OPPORTUNITY_SHREDDING).set(OPPORTUNITY_SHREDDING.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID, shreddingReportId).execute();
    }
}
