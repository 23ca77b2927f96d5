package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.COMPARE_REPORT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;

import com.calvitra.nextgen.dto.CompareReport;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Amendment (compare) reports of an opportunity: those on the opportunity's documents. */
@Repository
@RequiredArgsConstructor
public class AmendmentRepository {
    private final DSLContext dslContext;

    private static Condition ofOpportunity(int workspaceId, int opportunityId) {
        return DSL.exists(DSL.selectOne().from(OPPORTUNITY_DOCS).join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(COMPARE_REPORT.NEXTGEN_DOCUMENT_ID))
                .and(OPPORTUNITY.ID.eq(opportunityId)).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The opportunity's reports, or only the one with reportId when it is given. */
    public List<CompareReport> getOpportunityReports(int opportunityId, Integer reportId, int workspaceId, String username) {
        Condition condition = ofOpportunity(workspaceId, opportunityId);
        if (reportId != null) {
            condition = condition.and(COMPARE_REPORT.ID.eq(reportId));
        }
        return dslContext.select(COMPARE_REPORT.ID, COMPARE_REPORT.NEXTGEN_DOCUMENT_ID).from(COMPARE_REPORT)
                .where(condition).orderBy(COMPARE_REPORT.ID).fetchInto(CompareReport.class);
    }

    public void deleteAllAmendmentReportsByOpportunity(int workspaceId, int opportunityId) {
        dslContext.deleteFrom(COMPARE_REPORT).where(ofOpportunity(workspaceId, opportunityId)).execute();
    }
}
