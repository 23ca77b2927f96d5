/*
 * Static helpers that start a shredding report's own paragraph and cell rows from a document's
 * rows, tagging each new row with the report id.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;

/** Copies of a document's paragraphs and cells for a shredding report. */
public final class ShreddingMapper {

    private ShreddingMapper() {
    }

    public static ShreddingReportParagraph toShreddingReportParagraph(final NextgenDocumentParagraph paragraph, final int shreddingReportId) {
        final ShreddingReportParagraph copy = new ShreddingReportParagraph();
        copy.setShreddingReportId(shreddingReportId);
        // Only the stats carry over from the paragraph; the new row's other fields stay as its
        // constructor leaves them.
        copy.setStats(paragraph.getStats());
        return copy;
    }

    public static ShreddingReportCell toShreddingReportCell(final NextgenDocumentCell cell, final int shreddingReportId) {
        // Each call makes a fresh object, so rows for different reports never share state.
        final ShreddingReportCell copy = new ShreddingReportCell();
        copy.setShreddingReportId(shreddingReportId);
        return copy;
    }
}
