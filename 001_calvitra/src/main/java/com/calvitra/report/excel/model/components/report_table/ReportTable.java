package com.calvitra.report.excel.model.components.report_table;

import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** A table of a report sheet: a header of column names and the element rows under it. */
@Getter
public class ReportTable {
    private final List<String> columns;
    private final List<BaseElement> elements = new ArrayList<>();

    public ReportTable(final List<String> columns) {
        this.columns = List.copyOf(columns);
    }

    public void addElements(final List<BaseElement> rows) {
        if (rows != null) {
            elements.addAll(rows);
        }
    }
}
