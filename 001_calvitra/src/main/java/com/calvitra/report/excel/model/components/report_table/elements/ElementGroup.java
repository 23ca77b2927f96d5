package com.calvitra.report.excel.model.components.report_table.elements;

/** The part of a report a generated element belongs to; DEFAULT elements fill the sheet's table. */
public enum ElementGroup {
    DEFAULT
}
