package com.calvitra.report.excel.impl.acronym;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.report.excel.impl.XlsxWorkbook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/** An acronym report as a workbook: a row per acronym with its definition, status, first use and review. */
@Component
public class AcronymExcelReport {

    public void write(final AcronymReport report, final File file) throws IOException {
        final XlsxWorkbook workbook = new XlsxWorkbook();
        final List<List<Object>> rows = workbook.addSheet("Acronyms");
        rows.add(List.of("Acronym", "Definition", "Status", "Occurrences", "Location", "Paragraph", "Criticality", "Notes"));
        for (AcronymTableRow acronym : report.getAcronyms()) {
            final List<Object> row = new ArrayList<>();
            row.add(acronym.getName());
            row.add(acronym.getDefinition() == null ? "" : acronym.getDefinition());
            row.add(acronym.getStatus());
            row.add(acronym.getOccurrences());
            row.add(acronym.getLocation());
            row.add(acronym.getParagraph());
            row.add(acronym.getCriticality() == null ? "" : acronym.getCriticality());
            row.add(acronym.getNotes() == null ? "" : acronym.getNotes());
            rows.add(row);
        }
        workbook.write(file);
    }
}
