package com.calvitra.report.excel.service;

import com.calvitra.report.excel.model.components.report_table.ReportTable;

import java.util.List;

/** The sheet being written: rows are appended under what it already holds. */
public interface ExcelSheetInterface {

    void addRow(List<Object> cells);

    /** Writes the table's header row, then its element rows. */
    default void displayComponent(final ReportTable table) {
        addRow(List.copyOf(table.getColumns()));
        table.getElements().forEach(e -> addRow(e.cells()));
    }
}
