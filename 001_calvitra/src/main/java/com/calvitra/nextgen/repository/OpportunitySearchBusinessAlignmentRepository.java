/*
 * Stores one score per workspace and stored opportunity, separately for SAM.gov notices and eBuy
 * requests. Both methods work the same way: they first delete every score of the workspace, then
 * stream the whole source table and insert one row for each item the caller's function scores.
 * Scores of other workspaces are never touched. Recomputing scores therefore means calling a
 * replace method with a new function, never editing single rows.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;

import java.util.Map;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** A workspace's alignment scores of the stored SAM.gov notices and eBuy requests. */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchBusinessAlignmentRepository {
    private final DSLContext dslContext;

    /** Replaces the workspace's SAM.gov search scores with those the function gives (null: none). */
    public void replaceSamGovScores(int workspaceId, Function<OpportunitySearchSamGovDTO, Integer> score) {
        // Deleting first means a notice that the new function leaves unscored (null) keeps no
        // stale score from the previous run.
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV)
                .where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.WORKSPACE_ID.eq(workspaceId)).execute();
        // fetchSize(1000) asks the driver to read the table in batches of rows rather than all at
        // once. The try-with-resources closes the stream and its open cursor, also when the
        // function throws.
        try (var rows = dslContext.selectFrom(OPPORTUNITY_SEARCH_SAM_GOV).fetchSize(1000).fetchStreamInto(OpportunitySearchSamGovDTO.class)) {
            rows.forEach(row -> {
                // Null means "no score", so no row is written; zero is a real score and is stored.
                Integer value = score.apply(row);
                if (value != null) {
                    // One insert per scored row. Map.of throws NullPointerException on a null
                    // value, so a notice with a null id stops the loop partway.
                    dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV).set(Map.of(
                            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.NOTICE_ID, row.getNoticeId(),
                            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.WORKSPACE_ID, workspaceId,
                            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_SAM_GOV.SCORE, value)).execute();
                }
            });
        }
    }

    /** Replaces the workspace's eBuy search scores with those the function gives (null: none). */
    public void replaceEbuyScores(int workspaceId, Function<OpportunitySearchEbuy, Integer> score) {
        // As for SAM.gov: clearing the workspace's eBuy scores first drops scores the function no
        // longer gives.
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY)
                .where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.WORKSPACE_ID.eq(workspaceId)).execute();
        // Streams every stored eBuy request in batches of 1000; the try block closes the cursor.
        try (var rows = dslContext.selectFrom(OPPORTUNITY_SEARCH_EBUY).fetchSize(1000).fetchStreamInto(OpportunitySearchEbuy.class)) {
            rows.forEach(row -> {
                // A null result skips the request; any integer, zero included, is stored.
                Integer value = score.apply(row);
                if (value != null) {
                    // Keyed by the request id; a null request id makes Map.of throw and ends the
                    // loop.
                    dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY).set(Map.of(
                            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.REQUEST_ID, row.getRequestId(),
                            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.WORKSPACE_ID, workspaceId,
                            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_EBUY.SCORE, value)).execute();
                }
            });
        }
    }
}
