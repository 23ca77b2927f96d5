/*
 * The split detailed variant of the acronym Word report. It supplies the split table builder, a
 * simple header and an extractor filled for the requested document and folder. After the content
 * is built, it puts a warning at the top of the document whenever the output holds more than one
 * table.
 */
package com.calvitra.docx.impl;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.docx.AbstractAcronymWordReport;
import com.calvitra.docx.AcronymWordHeader;
import com.calvitra.docx.AcronymWordTable;
import com.calvitra.docx.Config;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;

@Slf4j
public class SplitDetailedAcronymWordReport extends AbstractAcronymWordReport {

    public SplitDetailedAcronymWordReport(ReportContext reportContext, TermListManager manager, DocumentStore documentStore, Config config) {
        super(reportContext, manager, documentStore, config);
    }

    @Override
    protected AcronymWordTable<AcronymExtractor, List<Tbl>> table() {
        // The table config passed here also supplies the splitAt value quoted in the warning text.
        return new SplitDetailedAcronymWordTable(config.getTableConfig());
    }

    @Override
    protected AcronymWordHeader header() {
        return new SimpleAcronymWordHeader(reportContext, documentStore);
    }

    @Override
    protected AcronymExtractor dataProvider() {
        // The extractor is a bean from the Spring context and is filled in place by
        // extractAcronyms. If extraction fails, the error is logged and the extractor is still
        // returned, so the report is generated from whatever it holds.
        AcronymExtractor extractor = ApplicationContextUtils.getApplicationContext().getBean(AcronymExtractor.class);
        // Both ids must parse as integers; a missing or non-numeric parameter throws
        // NumberFormatException outside the try.
        Integer docId = Integer.valueOf(reportContext.getParameter("docId"));
        Integer folderId = Integer.valueOf(reportContext.getParameter("folderId"));
        try {
            extractor.extractAcronyms(folderId, docId, manager);
        } catch (Exception e) {
            log.error("Error trying to extract acronyms: {}", CommonUtils.getStackTrace(e));
        }
        return extractor;
    }

    @Override
    public void beforeSaving(MainDocumentPart document) throws WordReportException {
        // Counts only tables directly in the main part's content list; nested tables are not
        // counted.
        Long tableCount = document.getContent()
                .stream()
                .filter(o -> o instanceof Tbl)
                .count();

        if (tableCount > 1) {
            // Inserting at index 0 puts the warning above the header and all tables.
            P warningParagraph = buildP(tableCount);
            try {
                ((Document) document.getContents()).getBody().getContent().add(0, warningParagraph);
            } catch (Docx4JException e) {
                throw new WordReportException("Unable to retreive document contents", e);
            }
        }
    }

    private P buildP(Long tableNumber) {
        // For example, with splitAt 500 and 3 tables the text reads "more than 500 rows ... split
        // the output into 3 tables", and it is styled as Emphasis.
        String headerWarning = String.format(
                "This Acronym report contains more than %s rows. Large tables are known to cause performance issues in MS Word, particularly if you wish to change the table layout. " +
                        "To avoid any performance issues with MS Word, we have split the output into %s tables.",
                config.getTableConfig().splitAt(), tableNumber);
        return AcronymDocUtils.createP(headerWarning, "Emphasis");
    }
}
