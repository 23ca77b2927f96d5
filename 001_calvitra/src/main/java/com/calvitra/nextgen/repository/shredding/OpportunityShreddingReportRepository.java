package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.nextgen.dto.ShredReport;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Shredding reports of an opportunity: those on the opportunity's documents. */
@Repository
@RequiredArgsConstructor
public class OpportunityShreddingReportRepository {
    private final DSLContext dslContext;

    private static Condition ofOpportunity(int workspaceId, int opportunityId) {
        return DSL.exists(DSL.selectOne().from(OPPORTUNITY_DOCS).join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .and(OPPORTUNITY.ID.eq(opportunityId)).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)));
    }

    public List<ShredReport> fetchOpportunityShredReports(int workspaceId, int opportunityId) {
        return dslContext.select(SHREDDING_REPORT.ID, SHREDDING_REPORT.NAME, SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID)
                .from(SHREDDING_REPORT).where(ofOpportunity(workspaceId, opportunityId))
                .orderBy(SHREDDING_REPORT.ID).fetchInto(ShredReport.class);
    }

    public void deleteShreddingReportsByOpportunity(int workspaceId, int opportunityId) {
        dslContext.deleteFrom(SHREDDING_REPORT).where(ofOpportunity(workspaceId, opportunityId)).execute();
    }
}
