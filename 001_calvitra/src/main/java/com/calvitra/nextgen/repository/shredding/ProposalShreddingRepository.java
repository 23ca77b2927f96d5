/*
 * Inserts one PROPOSAL_SHREDDING row tying a shredding report to a proposal; the proposal report
 * queries reach their reports through this link.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_SHREDDING;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of shredding reports to the proposal they were made for. */
@Repository
@RequiredArgsConstructor
public class ProposalShreddingRepository {
    private final DSLContext dslContext;

    public void createSaveNewProposalShredding(final int proposalId, final int shreddingReportId) {
        // No existence check is made on either id; only the database's constraints can reject a
        // bad pair.
        dslContext.insertInto(PROPOSAL_SHREDDING).set(PROPOSAL_SHREDDING.PROPOSAL_ID, proposalId)
                .set(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID, shreddingReportId).execute();
    }
}
