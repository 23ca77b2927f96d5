/*
 * generateReport runs the ExcelReport and, if asked, turns the result into a macro-enabled
 * workbook. It returns a relative /report link whose download name joins the report type's prefix,
 * the folder's name and the extension.
 */
package com.calvitra.report.excel.controller;

import com.calvitra.documentstore.DocumentStore;
import com.calvitra.macros.service.MacroService;
import com.calvitra.report.Report;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.utils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Runs an Excel report, carries the workspace's macros into it when the context asks for them,
 * and answers the /report link to the file.
 */
@Component
@RequiredArgsConstructor
public class ExcelReportController {

    private final MacroService macroService;

    public String generateReport(final ExcelReport excelReport) throws Exception {
        final ReportContext context = excelReport.getReportContext();
        // report and extension are reassigned together when macros are added.
        File report = excelReport.generate();
        String extension = ".xlsx";
        if (context.isAddMacros()) {
            // The file is renamed in place before the macros are moved in; e.g. "r1.xlsx" becomes
            // "r1.xlsm" in the same directory.
            final File macroEnabled = new File(report.getParentFile(), report.getName().replaceFirst("\\.xlsx$", ".xlsm"));
            if (!report.renameTo(macroEnabled)) {
                throw new IOException("Cannot rename " + report);
            }
            report = macroEnabled;
            extension = ".xlsm";
            // The workspace's macro file is only a carrier: it is deleted in finally whether the
            // move succeeds or not.
            final File macros = macroService.getMacro(context.getWorkspaceId());
            try {
                macroService.moveMacros(macros, report);
            } finally {
                FileSystemUtils.delete(macros);
            }
        }
        // E.g. prefix "Summary", folder "Contracts", macros on: "Summary Contracts.xlsm".
        final String downloadName = prefix(context.getReportType()) + " " + new DocumentStore().getFolder(context.getFolderId()).getName() + extension;
        // The download name is URL-encoded, so its spaces travel as "+" in the query.
        return "/report?filename=" + report.getName() + "&downloadFilename=" + URLEncoder.encode(downloadName, StandardCharsets.UTF_8);
    }

    private static String prefix(final String reportType) throws IOException {
        final Properties properties = new Properties();
        // The properties are reloaded on each call, and a missing key falls back to "Report".
        try (InputStream in = Report.class.getResourceAsStream("report.properties")) {
            properties.load(in);
        }
        return properties.getProperty(reportType + "-filename-prefix", "Report");
    }
}
