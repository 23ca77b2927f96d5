/*
 * Bulk-inserts the spreadsheet cells of a shredding report in a single jOOQ batch.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_CELL;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.records.ShreddingReportCellRecord;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The spreadsheet cells copied into a shredding report. */
@Repository
@RequiredArgsConstructor
public class ShreddingReportCellRepository {
    private final DSLContext dslContext;

    public void batchCreateCells(final List<ShreddingReportCell> cells) {
        // An empty list returns at once, so no empty batch is sent.
        if (cells.isEmpty()) {
            return;
        }
        dslContext.batchInsert(cells.stream().map(c -> {
            final ShreddingReportCellRecord rec = dslContext.newRecord(SHREDDING_REPORT_CELL, c);
            // Marking ID as unchanged leaves it out of the INSERT, so the database assigns it and
            // ignores any id the pojo carries.
            rec.changed(SHREDDING_REPORT_CELL.ID, false);
            return rec;
        }).toList()).execute();
    }
}
