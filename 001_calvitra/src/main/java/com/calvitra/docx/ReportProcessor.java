/*
 * Two-method contract for a Word report: generate builds the report and returns its link, and
 * beforeSaving is the last hook on the body.
 */
package com.calvitra.docx;

import com.calvitra.docx.exception.WordReportException;

import java.net.URI;
import java.net.URISyntaxException;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

/** A Word report: builds its document and answers the /report link to the saved file. */
public interface ReportProcessor {

    /**
     * Throws URISyntaxException when the link cannot be formed as a URI, and WordReportException
     * when building or saving fails.
     */
    URI generate() throws WordReportException, URISyntaxException;

    /** Last changes to the finished document body, just before it is saved. */
    void beforeSaving(MainDocumentPart document) throws WordReportException;
}
