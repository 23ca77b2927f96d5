/*
 * Ties a compare report to an opportunity by inserting one opportunity_amendment row, which is the
 * link that the opportunity methods of AmendmentRepository join through.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_AMENDMENT;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of compare reports to the opportunity they were made for. */
@Repository
@RequiredArgsConstructor
public class OpportunityAmendmentRepository {
    private final DSLContext dslContext;

    /**
     * Call this once createReport has returned the id; until then the opportunity-scoped queries
     * cannot see the report.
     */
    public void createOpportunityAmendmentLink(int opportunityId, int reportId) {
        dslContext.insertInto(OPPORTUNITY_AMENDMENT)
                .set(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_AMENDMENT.COMPARE_REPORT_ID, reportId)
                .execute();
    }
}
