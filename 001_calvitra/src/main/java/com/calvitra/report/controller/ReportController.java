/*
 * Answers GET /report by finding the named file in the reports folder and passing it to
 * TermListManager.streamDocument, with the download name and the servlet request and response. A
 * missing or non-regular file gives 404 before anything is streamed.
 */
package com.calvitra.report.controller;

import com.calvitra.report.TermListManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The "/report?filename=…&amp;downloadFilename=…" links the reports answer with: the report file
 * of that name in the reports folder (java.io.tmpdir/reports) is sent once as an attachment named
 * downloadFilename, then removed.
 */
@RestController
public class ReportController {

    /**
     * Computed once, when the class loads, from the JVM's temp directory.
     */
    static final String REPORTS_PATH = System.getProperty("java.io.tmpdir") + File.separator + "reports";

    @GetMapping("/report")
    public void report(@RequestParam("filename") final String filename, @RequestParam("downloadFilename") final String downloadFilename,
                       final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Only a plain file name of the reports folder is served.
        final File file = Path.of(REPORTS_PATH).resolve(Path.of(filename).getFileName().toString()).toFile();
        // isFile also rejects directories; e.g. a filename of ".." resolves to the temp folder
        // itself and gets 404.
        if (!file.isFile()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No report " + filename);
        }
        // A TermListManager is built per request from the servlet request.
        new TermListManager(request).streamDocument(downloadFilename, file, request, response);
    }
}
