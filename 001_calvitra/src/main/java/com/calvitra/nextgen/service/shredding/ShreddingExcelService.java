/*
 * Builds an .xlsx export of a shredding report as a background job, through
 * ShreddingExportSupport.run. The writer gathers the report's matching terms and loads paragraph
 * infos with the same loader the Word export uses. It writes a header row and then one row per
 * info to the "Shred" sheet. For the EXCEL_CATEGORY_SHRED type it also asks the dictionary search
 * for the document's hits and adds one row per category with its count.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.report.ReportType;
import com.calvitra.report.excel.impl.XlsxWorkbook;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.terms.ParagraphInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * A shredding report as a workbook: a row per paragraph (or sentence, or hit) with its terms,
 * criticality and notes; the category report adds a sheet of hits per category.
 */
@Service
@RequiredArgsConstructor
public class ShreddingExcelService {

    private final ContextManagerService contextManagerService;
    private final ShreddingParagraphInfoLoader shreddingParagraphInfoLoader;
    private final DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService;

    public JobStoreStatus generateShreddingExcel(final HttpServletRequest request, final ShreddingReport report, final NextgenDocument document,
                                                 final ReportType reportType, final ShredOptionsRequest shredOptions) {
        // Null options become a default ShredOptionsRequest, so the loader never gets null.
        final ShredOptionsRequest options = shredOptions == null ? new ShredOptionsRequest() : shredOptions;
        return ShreddingExportSupport.run(request, contextManagerService, ".xlsx", file -> {
            final List<String> terms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(report, null);
            final XlsxWorkbook workbook = new XlsxWorkbook();
            final List<List<Object>> rows = workbook.addSheet("Shred");
            // The order of this header must match the seven cells each row below adds.
            rows.add(List.of("Paragraph", "Section", "Page", "Text", "Terms", "Criticality", "Notes"));
            for (ParagraphInfo p : shreddingParagraphInfoLoader.load(report, document, terms, options)) {
                final List<Object> row = new ArrayList<>();
                // The stored index is zero-based, so index 0 shows as paragraph 1.
                row.add(p.getParagraphIndex() + 1);
                // A missing section or page number is written as an empty cell instead of null.
                row.add(p.getSectionNumber() == null ? "" : p.getSectionNumber());
                row.add(p.getPageNo() == null ? "" : p.getPageNo());
                // Markup tags are stripped and entities unescaped, so the cell holds the plain
                // paragraph text.
                row.add(ShreddingExportSupport.plain(p.getText()));
                // The terms are joined with ", ", so [bid, award] becomes "bid, award".
                row.add(String.join(", ", p.getTerms()));
                row.add(p.getCriticality());
                row.add(p.getReviewNotes() == null ? "" : p.getReviewNotes());
                rows.add(row);
            }
            if (reportType == ReportType.EXCEL_CATEGORY_SHRED) {
                // Only the first DocumentResponse in the returned list is read.
                final DocumentResponse hits = dictionarySearchNextGenDocumentService.getDictionaryTerms(report, document.getName(),
                        document.getId(), false, null).get(0);
                final List<List<Object>> categories = workbook.addSheet("Categories");
                categories.add(List.of("Category", "Hits"));
                // One row per category with its hit count, in the map's iteration order.
                for (Map.Entry<String, Integer> category : hits.getCategories().entrySet()) {
                    categories.add(List.of(category.getKey(), category.getValue()));
                }
            }
            workbook.write(file);
            // The download name is always the report's name plus ".xlsx"; unlike the Word export,
            // there is no override and no check for an existing suffix.
            return report.getName() + ".xlsx";
        });
    }
}
