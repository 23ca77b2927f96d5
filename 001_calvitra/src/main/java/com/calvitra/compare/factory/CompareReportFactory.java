/*
 * getCompareReport reads nothing itself: it only rejects Excel names and hands CompareReport the
 * callback readParagraphs, which the report calls for each document. Both readers flatten a
 * document into non-empty, trimmed paragraph texts in document order. A paragraph inside a table
 * is tagged with a TableContext of table, row and cell indexes counted from 0, so HTML and DOCX
 * sources come out in one shape. Every failure becomes an OpportunityApiException with status 422.
 */
package com.calvitra.compare.factory;

import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.amendment.CompareDocumentRepository;
import com.calvitra.report.excel.impl.compare.CompareReport;
import com.calvitra.terms.TableContext;
import com.calvitra.utils.FileTypeUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Makes the compare report for documents of a name and source, with the reader of their paragraphs:
 * an editor document is read from its latest version's HTML, any other from its stored DOCX.
 */
@Component
@RequiredArgsConstructor
public class CompareReportFactory {

    /**
     * One selector serves both to find candidate blocks and to test whether a block contains
     * further blocks.
     */
    private static final String BLOCKS = "p, h1, h2, h3, h4, h5, h6, li, td, th, pre, blockquote";

    private final NextGenDocumentVersionRepository versionRepository;
    private final CompareDocumentRepository compareDocumentRepository;

    public CompareReport getCompareReport(final String name, final String source) {
        // The name is checked before any content is read.
        if (FileTypeUtils.isExcelFile(name)) {
            throw new OpportunityApiException("Excel documents cannot be compared.", HttpStatus.UNPROCESSABLE_ENTITY);
        }
        return new CompareReport(this::readParagraphs);
    }

    private List<CompareReport.DocParagraph> readParagraphs(final NextgenDocument document) {
        // The latest version's HTML is preferred; a missing version or blank content falls back to
        // the stored DOCX.
        final String html = versionRepository.getLatestDocumentVersion(document.getId())
                .map(v -> v.version().getContent()).orElse(null);
        if (html != null && !html.isBlank()) {
            return htmlParagraphs(html);
        }
        final byte[] docx = compareDocumentRepository.fetchContent(document.getId());
        // With neither HTML nor DOCX content, the document cannot be compared.
        if (docx == null) {
            throw new OpportunityApiException("Document " + document.getId() + " has no content.", HttpStatus.UNPROCESSABLE_ENTITY);
        }
        try {
            return docxParagraphs(docx);
        } catch (Exception e) {
            throw new OpportunityApiException("Document " + document.getId() + " is not a readable DOCX.", HttpStatus.UNPROCESSABLE_ENTITY);
        }
    }

    /**
     * Static and package-visible, needing no repository, so it can be called with plain HTML.
     */
    static List<CompareReport.DocParagraph> htmlParagraphs(final String html) {
        final Element body = Jsoup.parse(html).body();
        // All tables, nested ones included, in document order, so a table's index is its position
        // in this list.
        final Elements tables = body.select("table");
        final List<CompareReport.DocParagraph> paragraphs = new ArrayList<>();
        // Jsoup's select includes the element itself, so a leaf block counts 1. A td holding two p
        // elements counts 3 and is skipped, while each of its p elements is kept.
        for (Element block : body.select(BLOCKS)) {
            // Only innermost blocks: a cell or list item holding paragraphs gives those paragraphs.
            if (block.select(BLOCKS).size() > 1) {
                continue;
            }
            // text() joins the descendant text with whitespace normalised; empty blocks are
            // dropped, so blank paragraphs never reach the report.
            final String text = block.text().trim();
            if (text.isEmpty()) {
                continue;
            }
            // closest starts from the block itself, so a td block is its own cell, and a p inside
            // a td finds that td.
            final Element cell = block.closest("td, th");
            TableContext table = null;
            if (cell != null) {
                final Element row = cell.parent();
                // The row index is the tr's position among its element siblings, and the cell
                // index is the cell's position in its row. The second row's third cell of the
                // first table gives (0, 1, 2).
                table = new TableContext(tables.indexOf(cell.closest("table")), row == null ? 0 : row.elementSiblingIndex(),
                        cell.elementSiblingIndex());
            }
            paragraphs.add(new CompareReport.DocParagraph(text, table));
        }
        return paragraphs;
    }

    static List<CompareReport.DocParagraph> docxParagraphs(final byte[] docx) throws Exception {
        // The whole DOCX is loaded into memory from the byte array.
        final WordprocessingMLPackage pkg = WordprocessingMLPackage.load(new ByteArrayInputStream(docx));
        final List<CompareReport.DocParagraph> paragraphs = new ArrayList<>();
        // Only top-level body tables are counted, from 0; a table nested inside a cell is not
        // visited, and neither are its paragraphs.
        int tableId = 0;
        for (Object o : pkg.getMainDocumentPart().getContent()) {
            // unwrap strips JAXBElement wrappers, so the instanceof tests see the real P, Tbl, Tr
            // or Tc; any other body item is skipped.
            final Object item = XmlUtils.unwrap(o);
            if (item instanceof P p) {
                add(paragraphs, p, null);
            } else if (item instanceof Tbl tbl) {
                // rowIndex advances only for real rows and cellId only for real cells, so both
                // match the HTML reader's 0-based positions: first table, second row, third cell
                // gives (0, 1, 2).
                int rowIndex = 0;
                for (Object r : tbl.getContent()) {
                    if (XmlUtils.unwrap(r) instanceof Tr tr) {
                        int cellId = 0;
                        for (Object c : tr.getContent()) {
                            if (XmlUtils.unwrap(c) instanceof Tc tc) {
                                for (Object cp : tc.getContent()) {
                                    if (XmlUtils.unwrap(cp) instanceof P p) {
                                        add(paragraphs, p, new TableContext(tableId, rowIndex, cellId));
                                    }
                                }
                                cellId++;
                            }
                        }
                        rowIndex++;
                    }
                }
                // tableId advances after every table, even one that yielded no text, so later
                // tables keep ids that match their position.
                tableId++;
            }
        }
        return paragraphs;
    }

    private static void add(final List<CompareReport.DocParagraph> paragraphs, final P p, final TableContext table) {
        // getText joins the text of the paragraph's runs; blank paragraphs are dropped, as in the
        // HTML reader.
        final String text = TextUtils.getText(p).trim();
        if (!text.isEmpty()) {
            paragraphs.add(new CompareReport.DocParagraph(text, table));
        }
    }
}
