package com.calvitra.report.excel.impl.compare;

import com.calvitra.report.excel.model.dto.context.ReportContext;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/** What shapes the Excel export of one compare report: its context, parameters and columns. */
@Getter
@Setter
public class CompareReportHelper {

    /** Export switches: an amendment export adds the review columns; the widest table sizes cell places. */
    @Data
    public static class ExcelExportParameters {
        private boolean amendmentExport;
        private int maximumWordTableColumn;
    }

    private ReportContext reportContext;
    private CompareReport compareReport;
    private final ExcelExportParameters excelExportParameters = new ExcelExportParameters();

    public void initReport(final CompareReport report) {
        this.compareReport = report;
    }

    /** The columns of a sheet's table; the review columns only in an amendment export. */
    public List<String> getColumns() {
        final List<String> columns = new ArrayList<>(List.of("#", "Change", "Old paragraph", "Old location",
                "New paragraph", "New location"));
        if (excelExportParameters.isAmendmentExport()) {
            columns.add("Criticality");
            columns.add("Notes");
        }
        return columns;
    }
}
