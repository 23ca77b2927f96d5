package com.calvitra.report.excel.impl;

import com.calvitra.report.excel.model.dto.context.ReportContext;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/** An Excel report: writes its workbook for the report context into the context's reports folder. */
@Getter
@Setter
public abstract class ExcelReport {

    protected ReportContext reportContext;

    /** Writes the report and returns its file (a new file in the reports folder). */
    public abstract File generate() throws Exception;

    /** A new, uniquely named .xlsx file in the reports folder, which is made when missing. */
    protected File newReportFile(final String prefix) throws java.io.IOException {
        final File folder = new File(reportContext.getReportsPath());
        folder.mkdirs();
        return File.createTempFile(prefix, ".xlsx", folder);
    }
}
