package com.calvitra.report.excel.service;

import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.report.excel.impl.compare.CompareReport;
import com.calvitra.report.excel.impl.compare.CompareReportHelper;
import com.calvitra.report.excel.model.components.report_table.ReportTable;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.dto.ExcelExportInstance;
import com.calvitra.terms.CompareTableContext;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.TableContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/** Builds the sheets of a compare report's Excel export and writes the workbook to the reports folder. */
@Service
public class CompareReportService {

    /** One row per compared paragraph: change, old and new text with their places, and the review. */
    public Map<ElementGroup, List<BaseElement>> generateBaseElements(final CompareReportHelper helper,
                                                                     final List<ComparedParagraphInfo> paragraphs) {
        final boolean review = helper.getExcelExportParameters().isAmendmentExport();
        final List<BaseElement> rows = new ArrayList<>();
        int n = 0;
        for (ComparedParagraphInfo p : paragraphs) {
            final List<Object> cells = new ArrayList<>(List.of(++n,
                    p.getChangeType() == null ? "UNCHANGED" : p.getChangeType().name(),
                    text(p.getOldText()), location(p.getOldParagraphIndex(), p.getOldTableContext()),
                    text(p.getNewText()), location(p.getNewParagraphIndex(), p.getNewTableContext())));
            if (review) {
                cells.add(p.getCriticality() == null ? AmendmentReportCriticalitySummary.UNMARKED : p.getCriticality().name());
                cells.add(text(p.getNotes()));
            }
            rows.add(new BaseElement(cells));
        }
        return Map.of(ElementGroup.DEFAULT, rows);
    }

    /** Starts the sheet with the two files, the paragraph counts and (for review) the criticality counts. */
    public void createExcelSheet(final String sheetName, final ExcelExportInstance instance, final boolean excelSource,
                                 final int maximumWordTableColumn, final int columnCount, final CompareReport report) {
        final ExcelWorkbookService workbook = instance.getExcelWorkbookService();
        workbook.createSheet(sheetName);
        final CompareReport.SheetStatistics stats = report.getStatistics().get(sheetName);
        final AmendmentReportCriticalitySummary summary = report.getCriticalitySummary().get(sheetName);
        final boolean review = instance.getHelper().getExcelExportParameters().isAmendmentExport();
        workbook.modifySheet(sheet -> {
            sheet.addRow(List.of(excelSource ? "Compare Excel" : "Compare Docs", text(report.getOldFilename()), "vrs",
                    text(report.getNewFilename())));
            if (stats != null) {
                sheet.addRow(List.of("Paragraphs compared", stats.getCompared(), "Added", stats.getAdded(),
                        "Deleted", stats.getDeleted(), "Changed", stats.getChanged()));
            }
            if (review && summary != null) {
                final List<Object> counts = new ArrayList<>(List.of("Criticality"));
                summary.getCounts().forEach((k, v) -> {
                    counts.add(k);
                    counts.add(v);
                });
                sheet.addRow(counts);
            }
            if (maximumWordTableColumn > 0) {
                sheet.addRow(List.of("Widest table row (cells)", maximumWordTableColumn));
            }
            sheet.addRow(List.of());
        });
    }

    public ReportTable createNewTable(final CompareReportHelper helper) {
        return new ReportTable(helper.getColumns());
    }

    /** A first sheet listing every compared sheet with its paragraph counts. */
    public void createSummaryTab(final ExcelExportInstance instance, final CompareReportHelper helper, final CompareReport report) {
        final ExcelWorkbookService workbook = instance.getExcelWorkbookService();
        workbook.createSheet("Summary");
        workbook.modifySheet(sheet -> {
            sheet.addRow(List.of("Sheet", "Paragraphs compared", "Added", "Deleted", "Changed"));
            report.getStatistics().forEach((name, s) ->
                    sheet.addRow(List.of(name, s.getCompared(), s.getAdded(), s.getDeleted(), s.getChanged())));
        });
    }

    /** Writes the workbook as a new file in the helper's reports folder. */
    public File writeWorkbook(final ExcelExportInstance instance) throws IOException {
        final File folder = new File(instance.getHelper().getReportContext().getReportsPath());
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        final File file = new File(folder, "compare-" + UUID.randomUUID() + ".xlsx");
        instance.getExcelWorkbookService().write(file);
        return file;
    }

    private static String location(final Integer index, final CompareTableContext table) {
        if (index == null) {
            return "";
        }
        final TableContext t = table == null ? null : table.getTableContext();
        if (t == null) {
            return "Paragraph " + (index + 1);
        }
        return "Table " + (t.getTableId() + 1) + ", row " + (t.getRowIndex() + 1) + ", cell " + (t.getCellId() + 1)
               ;
    }

    private static String text(final String s) {
        return s == null ? "" : s;
    }
}
