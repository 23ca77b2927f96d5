package com.calvitra.report.excel.factory;

import com.calvitra.report.ReportType;
import com.calvitra.report.excel.impl.DiscoveryExcelReport;
import com.calvitra.report.excel.impl.ExcelReport;

/** The Excel report of a report type. */
public final class ExcelReportFactory {

    private ExcelReportFactory() {
    }

    /** A new report of the type; a type with no Excel report here is refused. */
    public static ExcelReport createExcelReport(final ReportType reportType) {
        if (reportType == ReportType.EXCEL_DISCOVERY) {
            return new DiscoveryExcelReport();
        }
        throw new IllegalArgumentException("No Excel report of type " + reportType);
    }
}
