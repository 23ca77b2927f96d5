package com.calvitra.report.excel.model.dto;

import com.calvitra.report.excel.impl.compare.CompareReportHelper;
import com.calvitra.report.excel.service.ExcelWorkbookService;

import lombok.Getter;

/** One Excel export in progress: the helper that shapes it and the workbook it fills. */
@Getter
public class ExcelExportInstance {
    private final CompareReportHelper helper;
    private final ExcelWorkbookService excelWorkbookService = new ExcelWorkbookService();

    public ExcelExportInstance(final CompareReportHelper helper) {
        this.helper = helper;
    }
}
