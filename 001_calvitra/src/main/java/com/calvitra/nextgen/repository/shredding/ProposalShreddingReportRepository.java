package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Shredding reports of a proposal: those on the proposal's documents. */
@Repository
@RequiredArgsConstructor
public class ProposalShreddingReportRepository {
    private final DSLContext dslContext;

    public List<Integer> fetchShreddingReportIdsByProposal(int workspaceId, int proposalId) {
        return dslContext.select(SHREDDING_REPORT.ID).from(SHREDDING_REPORT)
                .join(PROPOSAL_DOCS).on(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(SHREDDING_REPORT.ID)
                .fetchInto(Integer.class);
    }

    public void deleteShreddingReportsByIds(int workspaceId, List<Integer> reportIds) {
        dslContext.deleteFrom(SHREDDING_REPORT).where(SHREDDING_REPORT.ID.in(reportIds)).execute();
    }
}
