package com.calvitra.report.excel.model.components.report_table.elements;

import java.util.List;

/** One row of a report table: its cell values (String or Number), column by column. */
public record BaseElement(List<Object> cells) {
}
