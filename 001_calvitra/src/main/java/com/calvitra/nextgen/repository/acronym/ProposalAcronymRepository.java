/*
 * Records which acronym report was made for which proposal by inserting one proposal_acronym row
 * per call.
 */
package com.calvitra.nextgen.repository.acronym;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_ACRONYM;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of acronym reports to the proposal they were made for. */
@Repository
@RequiredArgsConstructor
public class ProposalAcronymRepository {
    private final DSLContext dsl;

    /**
     * Each call inserts one row, so a repeated pair is inserted again unless the table's
     * constraints reject it.
     */
    public void saveProposalAcronymLookup(final int proposalId, final int acronymReportId) {
        dsl.insertInto(PROPOSAL_ACRONYM).set(PROPOSAL_ACRONYM.PROPOSAL_ID, proposalId)
                .set(PROPOSAL_ACRONYM.ACRONYM_REPORT_ID, acronymReportId).execute();
    }
}
