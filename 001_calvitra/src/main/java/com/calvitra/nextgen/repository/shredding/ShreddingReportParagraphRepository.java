/*
 * Stores the paragraphs of a shredding report, reads them back and writes their stats JSON.
 * Paragraphs are inserted in one batch, read as a stream ordered by id, and updated by paragraph
 * id through batchUpdate. The update variants differ only in the extra condition they pass. The
 * plain variant adds none; the others require the report to be linked to an opportunity, proposal
 * or misc analysis of the given workspace, so a report outside it gets no row updated.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_SHREDDING;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SHREDDING;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_PARAGRAPH;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.documentstore.db.tables.records.ShreddingReportParagraphRecord;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Query;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The paragraphs copied into a shredding report, each with its stats JSON (text, hits, review). */
@Repository
@RequiredArgsConstructor
public class ShreddingReportParagraphRepository {
    private final DSLContext dslContext;

    public void batchCreateParagraphs(final List<ShreddingReportParagraph> paragraphs) {
        if (paragraphs.isEmpty()) {
            return;
        }
        dslContext.batchInsert(paragraphs.stream().map(p -> {
            final ShreddingReportParagraphRecord rec = dslContext.newRecord(SHREDDING_REPORT_PARAGRAPH, p);
            // ID is left out of the insert so the database assigns it; streamParagraphsByReportId
            // later orders by that id.
            rec.changed(SHREDDING_REPORT_PARAGRAPH.ID, false);
            return rec;
        }).toList()).execute();
    }

    /** The report's paragraphs in document order (id order of the copy); the caller closes the stream. */
    public Stream<ShreddingReportParagraph> streamParagraphsByReportId(final int reportId) {
        // jOOQ's fetchStream keeps the result set open until the stream is closed, which is why
        // callers close it with try-with-resources, as
        // DictionarySearchNextGenDocumentService.sumHits does.
        return dslContext.selectFrom(SHREDDING_REPORT_PARAGRAPH)
                .where(SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(reportId))
                .orderBy(SHREDDING_REPORT_PARAGRAPH.ID)
                .fetchStreamInto(ShreddingReportParagraph.class);
    }

    /** Writes the stats of the report's paragraphs, whatever entity holds the report. */
    public void batchUpdateStats(final int reportId, final Map<Integer, JSONB> stats) {
        // A true condition adds no workspace check; only the paragraph id and the report id limit
        // each update.
        batchUpdate(reportId, stats, DSL.trueCondition());
    }

    public void batchUpdateOpportunityParagraphStats(final int reportId, final Map<Integer, JSONB> stats, final int workspaceId) {
        // The EXISTS does not depend on the paragraph row. It is true for every row when the
        // report is linked to an opportunity of the workspace, and false for every row otherwise,
        // so the whole batch either applies or changes nothing.
        batchUpdate(reportId, stats, DSL.exists(DSL.selectOne().from(OPPORTUNITY_SHREDDING).join(OPPORTUNITY)
                .on(OPPORTUNITY.ID.eq(OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(reportId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))));
    }

    public void batchUpdateProposalParagraphStats(final int reportId, final Map<Integer, JSONB> stats, final int workspaceId) {
        batchUpdate(reportId, stats, DSL.exists(DSL.selectOne().from(PROPOSAL_SHREDDING).join(PROPOSAL)
                .on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
                .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(reportId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))));
    }

    public void batchUpdateMiscAnalysisParagraphStats(final int reportId, final Map<Integer, JSONB> stats, final int workspaceId) {
        batchUpdate(reportId, stats, DSL.exists(DSL.selectOne().from(MISC_ANALYSIS_SHREDDING).join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(reportId).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)))));
    }

    /**
     * Builds one UPDATE per map entry, keyed by paragraph id, with the stats JSON as its value;
     * each also requires the paragraph to belong to reportId. Example: {12 -> a, 15 -> b} for
     * report 3 sends two updates in one batch. Paragraphs 12 and 15 change only if they are in
     * report 3 and the condition holds; an id from another report updates nothing and raises no
     * error.
     */
    private void batchUpdate(final int reportId, final Map<Integer, JSONB> stats, final Condition reportInWorkspace) {
        final List<Query> updates = stats.entrySet().stream().map(e -> (Query) dslContext.update(SHREDDING_REPORT_PARAGRAPH)
                .set(SHREDDING_REPORT_PARAGRAPH.STATS, e.getValue())
                .where(SHREDDING_REPORT_PARAGRAPH.ID.eq(e.getKey())
                        .and(SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(reportId))
                        .and(reportInWorkspace))).toList();
        // An empty map sends nothing rather than an empty batch.
        if (!updates.isEmpty()) {
            dslContext.batch(updates).execute();
        }
    }
}
