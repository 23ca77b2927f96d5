/*
 * Reads and changes the shredding reports of one proposal in a workspace. Most calls go to an
 * EntityShreddingReports built over the PROPOSAL_SHREDDING link table and PROPOSAL, so they reach
 * a report through its link row and the proposal's workspace. Deletion is split in two. The ids of
 * the reports on the proposal's documents are first fetched through PROPOSAL_DOCS, and those ids
 * are then deleted.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNotFoundException;

import java.util.List;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Shredding reports of a proposal: those on the proposal's documents. */
@Repository
public class ProposalShreddingReportRepository {
    private final DSLContext dslContext;
    private final EntityShreddingReports reports;

    public ProposalShreddingReportRepository(final DSLContext dslContext) {
        this.dslContext = dslContext;
        // Same helper as for opportunities, bound to the proposal link and proposal columns.
        this.reports = new EntityShreddingReports(dslContext, PROPOSAL_SHREDDING, PROPOSAL_SHREDDING.PROPOSAL_ID,
                PROPOSAL_SHREDDING.SHREDDING_REPORT_ID, PROPOSAL, PROPOSAL.ID, PROPOSAL.WORKSPACE_ID);
    }

    public List<ShredReport> fetchProposalShredReports(Integer workspaceId, Integer proposalId) {
        return reports.fetchShredReports(workspaceId, proposalId);
    }

    /**
     * Joins the reports to the proposal's documents and checks the proposal's workspace, so a
     * proposal of another workspace yields an empty list. The ids come back in ascending order. If
     * the same document is listed more than once for the proposal, the join repeats its report's
     * id.
     */
    public List<Integer> fetchShreddingReportIdsByProposal(int workspaceId, int proposalId) {
        return dslContext.select(SHREDDING_REPORT.ID).from(SHREDDING_REPORT)
                .join(PROPOSAL_DOCS).on(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(SHREDDING_REPORT.ID)
                .fetchInto(Integer.class);
    }

    /**
     * Deletes by id alone, so the ids have to come from a workspace-checked query such as
     * fetchShreddingReportIdsByProposal. An empty list makes an IN with no values, which jOOQ
     * renders as a false condition, so nothing is deleted.
     */
    public void deleteShreddingReportsByIds(int workspaceId, List<Integer> reportIds) {
        dslContext.deleteFrom(SHREDDING_REPORT).where(SHREDDING_REPORT.ID.in(reportIds)).execute();
    }

    public ShredReport fetchProposalShredReport(Integer workspaceId, Integer entityId, Integer reportId) throws ReportNotFoundException {
        return reports.fetchShredReport(workspaceId, entityId, reportId);
    }

    public ShreddingReport fetchProposalShreddingReport(Integer workspaceId, Integer entityId, Integer reportId) {
        return reports.fetchShreddingReport(workspaceId, entityId, reportId);
    }

    public void updateProposalShreddingStatus(Integer reportId, ReportStatus status, int workspaceId) {
        reports.updateStatus(reportId, status, workspaceId);
    }

    public void updateProposalShreddingIsByParagraph(int reportId, boolean byParagraph, int workspaceId) {
        reports.updateIsByParagraph(reportId, byParagraph, workspaceId);
    }

    public Boolean getProposalShreddingIsByParagraph(int reportId, int workspaceId) {
        return reports.getIsByParagraph(reportId, workspaceId);
    }

    public boolean existsProposalShreddingReportName(Integer entityId, Integer workspaceId, String name, Integer excludeReportId) {
        return reports.existsReportName(entityId, workspaceId, name, excludeReportId);
    }

    public int updateProposalShreddingReportName(Integer entityId, Integer reportId, Integer workspaceId, String name, String updatedBy) {
        return reports.updateReportName(entityId, reportId, workspaceId, name, updatedBy);
    }

    public void updateProposalShreddingLock(int reportId, Integer entityId, boolean lock, String username, int workspaceId) {
        reports.updateLock(reportId, entityId, lock, username, workspaceId);
    }
}
