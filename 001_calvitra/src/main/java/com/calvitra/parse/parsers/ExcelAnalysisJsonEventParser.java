/*
 * Loads every stored cell of one document from the repository up front and walks them with a
 * one-cell lookahead held in next. hasNextExcelRow reports whether the lookahead holds a cell, and
 * getNextExcelRow gathers the consecutive cells that share a row number. The cells of a row must
 * come from the repository next to each other; otherwise that row is split. For example, cells in
 * rows 1, 1, 2 give a two-cell row 1, with the lookahead left on row 2.
 */
package com.calvitra.parse.parsers;

import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.document.repository.CellRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Hands out a document's stored spreadsheet cells one row at a time, in row order. */
public class ExcelAnalysisJsonEventParser {

    private final Iterator<ExcelCell> cells;
    private ExcelCell next;

    public ExcelAnalysisJsonEventParser(final CellRepository cellRepository, final int docId) {
        this.cells = cellRepository.getCellsByDocumentId(docId).iterator();
        this.next = cells.hasNext() ? cells.next() : null;
    }

    public boolean hasNextExcelRow() {
        return next != null;
    }

    /** The cells of the next row (those sharing its row number, in column order). */
    public ExcelRow getNextExcelRow() {
        // Call only after hasNextExcelRow returns true; when the lookahead is null this throws
        // NullPointerException.
        final int row = next.getRow();
        final List<ExcelCell> rowCells = new ArrayList<>();
        while (next != null && next.getRow() == row) {
            rowCells.add(next);
            next = cells.hasNext() ? cells.next() : null;
        }
        return new ExcelRow(row, rowCells);
    }
}
