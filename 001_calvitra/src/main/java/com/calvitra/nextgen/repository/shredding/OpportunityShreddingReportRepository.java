/*
 * Reads and changes the shredding reports of one opportunity in a workspace. Almost every call is
 * handed to an EntityShreddingReports built over the OPPORTUNITY_SHREDDING link table and the
 * OPPORTUNITY table. Those calls therefore reach a report through its link row and the
 * opportunity's workspace. Deletion alone takes another path: it removes every report whose
 * document is one of the opportunity's documents, found through OPPORTUNITY_DOCS, whether or not a
 * link row names the report.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNotFoundException;

import java.util.List;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Shredding reports of an opportunity: those linked to it, or (for deletion) on its documents. */
@Repository
public class OpportunityShreddingReportRepository {
    private final DSLContext dslContext;
    /**
     * Shared helper bound to the opportunity tables; every fetch and update here goes through it,
     * only deletion does not.
     */
    private final EntityShreddingReports reports;

    public OpportunityShreddingReportRepository(final DSLContext dslContext) {
        this.dslContext = dslContext;
        // The arguments tell the helper which link column holds the entity id and which holds the
        // report id, and which entity columns hold the id and the workspace.
        // ProposalShreddingReportRepository builds the same helper with the proposal tables.
        this.reports = new EntityShreddingReports(dslContext, OPPORTUNITY_SHREDDING, OPPORTUNITY_SHREDDING.OPPORTUNITY_ID,
                OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID, OPPORTUNITY, OPPORTUNITY.ID, OPPORTUNITY.WORKSPACE_ID);
    }

    /**
     * Correlated condition on SHREDDING_REPORT: it is true when some document of the given
     * opportunity in the given workspace is the report's document. It refers to the outer
     * SHREDDING_REPORT row, so it only works inside a query over that table.
     */
    private static Condition ofOpportunity(int workspaceId, int opportunityId) {
        return DSL.exists(DSL.selectOne().from(OPPORTUNITY_DOCS).join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .and(OPPORTUNITY.ID.eq(opportunityId)).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)));
    }

    public List<ShredReport> fetchOpportunityShredReports(int workspaceId, int opportunityId) {
        return reports.fetchShredReports(workspaceId, opportunityId);
    }

    public void deleteShreddingReportsByOpportunity(int workspaceId, int opportunityId) {
        // Matches by document, not by link row, so any report on one of the opportunity's
        // documents is removed. An opportunity id from another workspace matches nothing, and
        // nothing is deleted.
        dslContext.deleteFrom(SHREDDING_REPORT).where(ofOpportunity(workspaceId, opportunityId)).execute();
    }

    public ShredReport fetchOpportunityShredReport(Integer workspaceId, Integer entityId, Integer reportId) throws ReportNotFoundException {
        return reports.fetchShredReport(workspaceId, entityId, reportId);
    }

    public ShreddingReport fetchOpportunityShreddingReport(Integer workspaceId, Integer entityId, Integer reportId) {
        return reports.fetchShreddingReport(workspaceId, entityId, reportId);
    }

    public void updateOpportunityShreddingStatus(Integer reportId, ReportStatus status, int workspaceId) {
        reports.updateStatus(reportId, status, workspaceId);
    }

    public void updateOpportunityShreddingIsByParagraph(int reportId, boolean byParagraph, int workspaceId) {
        reports.updateIsByParagraph(reportId, byParagraph, workspaceId);
    }

    public Boolean getOpportunityShreddingIsByParagraph(int reportId, int workspaceId) {
        return reports.getIsByParagraph(reportId, workspaceId);
    }

    public boolean existsOpportunityShreddingReportName(Integer entityId, Integer workspaceId, String name, Integer excludeReportId) {
        return reports.existsReportName(entityId, workspaceId, name, excludeReportId);
    }

    public int updateOpportunityShreddingReportName(Integer entityId, Integer reportId, Integer workspaceId, String name, String updatedBy) {
        return reports.updateReportName(entityId, reportId, workspaceId, name, updatedBy);
    }

    public void updateOpportunityShreddingLock(int reportId, Integer entityId, boolean lock, String username, int workspaceId) {
        reports.updateLock(reportId, entityId, lock, username, workspaceId);
    }
}
