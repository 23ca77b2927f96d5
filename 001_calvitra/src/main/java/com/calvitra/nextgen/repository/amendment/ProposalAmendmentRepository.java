/*
 * Lists, deletes and links the compare reports of a proposal through proposal_amendment, and
 * scopes reads and deletes by the proposal's workspace. fetchAmendmentReportIdsByProposal can
 * supply the id list that deleteAmendmentReportsByIds then removes, and
 * createProposalAmendmentLink adds the link after a report is created.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.COMPARE_REPORT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_AMENDMENT;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Amendment (compare) reports of a proposal: those linked to it in proposal_amendment. */
@Repository
@RequiredArgsConstructor
public class ProposalAmendmentRepository {
    private final DSLContext dslContext;

    /**
     * Ids come back in ascending order; an empty list means the proposal has no reports or is not
     * in the workspace.
     */
    public List<Integer> fetchAmendmentReportIdsByProposal(int workspaceId, int proposalId) {
        return dslContext.select(COMPARE_REPORT.ID).from(COMPARE_REPORT)
                .join(PROPOSAL_AMENDMENT).on(PROPOSAL_AMENDMENT.COMPARE_REPORT_ID.eq(COMPARE_REPORT.ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(COMPARE_REPORT.ID)
                .fetchInto(Integer.class);
    }

    public void deleteAmendmentReportsByIds(int workspaceId, List<Integer> reportIds) {
        // A listed id is deleted only if it is linked to some proposal in the workspace; other ids
        // are ignored, and an empty list matches no row.
        dslContext.deleteFrom(COMPARE_REPORT).where(COMPARE_REPORT.ID.in(reportIds)
                .and(COMPARE_REPORT.ID.in(dslContext.select(PROPOSAL_AMENDMENT.COMPARE_REPORT_ID).from(PROPOSAL_AMENDMENT)
                        .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                        .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))))
                .execute();
    }

    public void createProposalAmendmentLink(int proposalId, int reportId) {
        dslContext.insertInto(PROPOSAL_AMENDMENT)
                .set(PROPOSAL_AMENDMENT.PROPOSAL_ID, proposalId)
                .set(PROPOSAL_AMENDMENT.COMPARE_REPORT_ID, reportId)
                .execute();
    }
}
