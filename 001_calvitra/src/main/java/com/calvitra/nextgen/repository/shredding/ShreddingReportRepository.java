/*
 * Creates, updates and deletes SHREDDING_REPORT rows by report id, with no workspace or entity
 * condition. A report starts as CREATED and unlocked, bound to one document and to a dictionary's
 * id and hash. Later calls store the analysis JSON and the word count, rebind the dictionary, or
 * delete the row.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.service.dictionary.model.Dictionary;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

/** Shredding report rows: a copy of a document's analysis checked against a dictionary. */
@Repository
@RequiredArgsConstructor
public class ShreddingReportRepository {
    private final DSLContext dslContext;

    public ShreddingReport createShredReport(final String name, final String username, final Dictionary dictionary,
                                             final NextgenDocument nextgenDocument) {
        // returning() hands back the inserted row, with its generated id and column defaults, as a
        // ShreddingReport. The dictionary's hash is stored next to its id at creation.
        return dslContext.insertInto(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.NAME, name)
                .set(SHREDDING_REPORT.USERNAME, username)
                .set(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID, nextgenDocument.getId())
                .set(SHREDDING_REPORT.DICTIONARY_ID, dictionary.getId())
                .set(SHREDDING_REPORT.DICTIONARY_HASH, dictionary.getHash())
                .set(SHREDDING_REPORT.STATUS, ReportStatus.CREATED.name())
                .set(SHREDDING_REPORT.LOCKED, false)
                .returning().fetchOne().into(ShreddingReport.class);
    }

    /** Stores the analysis (JSON text) and word count on the report and returns the updated row. */
    public ShreddingReport updateDocumentAnalysis(final int reportId, final String analysis, final Integer wordCount) {
        // A null analysis clears the column instead of wrapping null in JSONB. An unknown reportId
        // makes fetchOne() return null, so the call fails with a NullPointerException instead of
        // returning null.
        return dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.ANALYSIS, analysis == null ? null : JSONB.valueOf(analysis))
                .set(SHREDDING_REPORT.WORD_COUNT, wordCount)
                .where(SHREDDING_REPORT.ID.eq(reportId))
                .returning().fetchOne().into(ShreddingReport.class);
    }

    /** Stores the report's dictionary id and hash. */
    public void updateShredReport(final ShreddingReport report) {
        // Only the two dictionary columns are written; the other fields of the passed report have
        // no effect.
        dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.DICTIONARY_ID, report.getDictionaryId())
                .set(SHREDDING_REPORT.DICTIONARY_HASH, report.getDictionaryHash())
                .where(SHREDDING_REPORT.ID.eq(report.getId()))
                .execute();
    }

    /**
     * Takes ready JSONB and leaves the word count alone, unlike updateDocumentAnalysis, which
     * parses text.
     */
    public void updateAnalysis(final int reportId, final JSONB analysis) {
        dslContext.update(SHREDDING_REPORT).set(SHREDDING_REPORT.ANALYSIS, analysis).where(SHREDDING_REPORT.ID.eq(reportId)).execute();
    }

    /**
     * An unknown id deletes nothing and raises no error.
     */
    public void deleteShredReport(final int reportId) {
        dslContext.deleteFrom(SHREDDING_REPORT).where(SHREDDING_REPORT.ID.eq(reportId)).execute();
    }
}
