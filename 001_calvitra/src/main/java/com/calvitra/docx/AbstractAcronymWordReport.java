/*
 * Builds a landscape Word report of acronym tables, saves it and returns a link to the saved file.
 * generate runs a fixed sequence: create an empty package, replace the page size, and let the
 * subclass's table() fill tables from dataProvider() within the page's writable width. It then
 * adds the subclass's header, runs the beforeSaving hook and writes the package to a temp file
 * under the context's reports path. It finishes by building a URI that carries the temp file name
 * and a download name made from the stored document's name.
 */
package com.calvitra.docx;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Document;
import org.docx4j.wml.STPageOrientation;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public abstract class AbstractAcronymWordReport implements ReportProcessor {
    /**
     * The context supplies the docId parameter and the reports path. The manager is only handed on
     * to subclasses, and documentStore is also used here to look up the download name.
     */
    protected ReportContext reportContext;
    protected TermListManager manager;
    protected DocumentStore documentStore;
    protected final Config config;

    protected AbstractAcronymWordReport(ReportContext reportContext, TermListManager manager, DocumentStore documentStore, Config config) {
        this.reportContext = reportContext;
        this.manager = manager;
        this.documentStore = documentStore;
        this.config = config;
    }

    /**
     * The order matters: beforeSaving sees the finished content, and saving comes after it so its
     * changes reach disk. Failures in creating the package, reading its contents or saving it
     * surface as WordReportException.
     */
    public URI generate() throws WordReportException, URISyntaxException {
        WordprocessingMLPackage wordPackage = getMlPackage();
        MainDocumentPart document = wordPackage.getMainDocumentPart();
        generateWordContent(wordPackage, document);
        beforeSaving(document);
        File tempReport = saveReport(wordPackage, reportContext);
        String downloadDocName = getDownloadDocName(reportContext, config.getDownloadFileNamePattern());
        return getUri(tempReport.getName(), downloadDocName);
    }

    private WordprocessingMLPackage getMlPackage() throws WordReportException {
        try {
            WordprocessingMLPackage wordPackage = WordprocessingMLPackage.createPackage();
            return wordPackage;
        } catch (InvalidFormatException e) {
            throw new WordReportException("error", e);
        }
    }

    /**
     * Fills the pattern with the stored document's name and URL-encodes the result; for example,
     * pattern "Acronyms %s" and name "Spec v2" give "Acronyms+Spec+v2". A docId that does not
     * parse as an integer throws before the try. Any error inside the try is logged and the method
     * returns null.
     */
    private String getDownloadDocName(ReportContext reportContext, String fileNameTemplate) {
        Integer docId = Integer.valueOf(reportContext.getParameter("docId"));
        String docName = null;
        String encodedUrl = null;
        try {
            docName = String.format(fileNameTemplate, documentStore.getDocument(docId).getName());
            encodedUrl = URLEncoder.encode(docName, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Error getting document: {}", CommonUtils.getStackTrace(e));
        }
        return encodedUrl;
    }

    protected abstract AcronymWordTable<AcronymExtractor, List<Tbl>> table();

    protected abstract AcronymWordHeader header();

    protected abstract <T extends AcronymExtractor> T dataProvider();

    private void generateWordContent(WordprocessingMLPackage wordPackage, MainDocumentPart document) throws WordReportException {
        try {
            // Replaces the body section's page size before the writable width is read below.
            setOrientation(((Document) document.getContents()).getBody().getSectPr());
        } catch (Docx4JException e) {
            throw new WordReportException("Cannot get contents from document", e);
        }
        // Writable width of the first section, read after the page size change and passed to the
        // table builder.
        int writableWidthTwips =
                wordPackage
                        .getDocumentModel()
                        .getSections()
                        .get(0)
                        .getPageDimensions()
                        .getWritableWidthTwips();
        // The tables are built before the header is added, yet the header still comes first in the
        // document because the tables are appended after it.
        Collection<Tbl> acronymTable = this.table().fill(writableWidthTwips, this.dataProvider());
        header().addHeader(document);
        // An empty paragraph follows each table so that consecutive tables stay separate blocks in
        // the document.
        acronymTable.forEach(
                tbl -> {
                    document.addObject(tbl);
                    document.addParagraphOfText("");
                });
    }

    // A4 page in landscape, dimensions in twips
    protected void setOrientation(SectPr sectPr) {
        // Only the page size element is replaced, so margins and other section settings stay as
        // they were.
        SectPr.PgSz landscape = new SectPr.PgSz();
        landscape.setOrient(STPageOrientation.LANDSCAPE);
        landscape.setH(BigInteger.valueOf(11906));
        landscape.setW(BigInteger.valueOf(16838));
        sectPr.setPgSz(landscape);
    }

    /*
    This method allows update the document before saving it
    Currently is used in Detail Split report type to insert a
    warning message if the document has more than one table
    */
    @Override
    public void beforeSaving(MainDocumentPart document) throws WordReportException {
    }

    /**
     * mkdir creates only the last level of the reports path. createTempFile gives each report a
     * unique name starting with "Word" and ending in ".docx", so reports do not overwrite each
     * other.
     */
    private File saveReport(
            WordprocessingMLPackage mlPackage, ReportContext reportContext)
            throws WordReportException {
        String reportsPath = reportContext.getReportsPath();
        File savingDirectory = new File(reportsPath);
        if (!savingDirectory.exists()) {
            savingDirectory.mkdir();
        }
        File reportFile;
        try {
            reportFile = File.createTempFile("Word", ".docx", savingDirectory);
        } catch (IOException e) {
            throw new WordReportException("Error creating temp report", e);
        }
        try {
            mlPackage.save(reportFile);
        } catch (Docx4JException e) {
            throw new WordReportException("Error saving temp report", e);
        }
        return reportFile;
    }

    /**
     * No host is set. The path is /report, filename carries the temp file's name and
     * downloadFilename carries the name built by getDownloadDocName, both filled in by
     * buildAndExpand.
     */
    private URI getUri(String originalName, String downloadName) throws URISyntaxException {
        return new URI(
                UriComponentsBuilder.newInstance()
                        .scheme("https")
                        .path("/report")
                        .query("filename={fileName}")
                        .query("downloadFilename={downloadFilename}")
                        .buildAndExpand(originalName, downloadName)
                        .toUriString());
    }
}
