/*
 * toString yields the parameter name, so DOCSET_ID prints as "docSetId" and the constants can be
 * used directly as keys.
 */
package com.calvitra.enums;

/** Names of the request parameters an Excel report is made from. */
public enum ExcelReportParams {
    DOCSET_ID("docSetId"),
    ENABLE_MACRO("enableMacro"),
    REPORT_TYPE("reportType");

    private final String name;

    ExcelReportParams(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
