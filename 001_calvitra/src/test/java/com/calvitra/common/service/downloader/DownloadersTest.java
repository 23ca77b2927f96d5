/*
 * Calls the CSV, XML and PDF downloader builders directly with mock servlet requests and
 * responses. Each builder takes a request, a response, an optional filename and a content string,
 * and download() writes the result. For the PDF with getLink=true, a file is written under
 * java.io.tmpdir/reports and the response body is a /report link. The test decodes that link's
 * filename to open and read the PDF.
 */
package com.calvitra.common.service.downloader;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** CSV and XML downloads of given content, and XHTML rendered to a PDF report behind a /report link. */
@SpringBootTest
class DownloadersTest {

    @Autowired
    DSLContext dsl;

    private static MockHttpServletRequest request() {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("User-Agent", "Mozilla/5.0 Chrome");
        return request;
    }

    @Test
    void csvContentIsSentInItsEncodingAndXmlAsIs() throws Exception {
        final MockHttpServletResponse csv = new MockHttpServletResponse();
        CSVDownloader.getBuilder().withRequest(request()).withResponse(csv).withFilename("Terms report")
                .fromString("Concept,Frequency\nCafé plan,2\n").build().download();
        // The space in the filename is percent-encoded, and .csv is appended.
        assertThat(csv.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"Terms%20report.csv\"");
        // Content that fits windows-1252, such as é, is sent in that encoding, so it decodes back
        // unchanged with it.
        assertThat(new String(csv.getContentAsByteArray(), Charset.forName("windows-1252"))).isEqualTo("Concept,Frequency\nCafé plan,2\n");

        final MockHttpServletResponse utf8 = new MockHttpServletResponse();
        CSVDownloader.getBuilder().withRequest(request()).withResponse(utf8).withFilename("t").fromString("Plan,\u4e00\n").build().download();
        // A character outside windows-1252 switches the body to UTF-8, and the filename gains the
        // suffix .csv.utf-8.
        assertThat(utf8.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"t.csv.utf-8\"");
        assertThat(new String(utf8.getContentAsByteArray(), StandardCharsets.UTF_8)).isEqualTo("Plan,\u4e00\n");

        final MockHttpServletResponse xml = new MockHttpServletResponse();
        XMLDownloader.getBuilder().withRequest(request()).withResponse(xml).withFilename("terms").needsHTMLEscaping(true)
                .fromString("<Terms><Term>R&amp;D plan</Term></Terms>").build().download();
        assertThat(xml.getContentType()).isEqualTo("text/xml");
        assertThat(xml.getContentAsString()).isEqualTo("<Terms><Term>R&D plan</Term></Terms>");
    }

    @Test
    void xhtmlIsRenderedToAPdfReportNamedAfterTheFolder() throws Exception {
        // Real workspace and folder rows are inserted because the download name is taken from the
        // folder that docSetId names, here Bids.
        final int workspace = dsl.fetchOne("insert into workspaces (name) values ('ws') returning id").get(0, Integer.class);
        final int folder = dsl.fetchOne("insert into folders (workspace_id, name) values (?, 'Bids') returning id", workspace).get(0, Integer.class);
        final MockHttpServletRequest request = request();
        request.setParameter("docSetId", "" + folder);
        request.setParameter("getLink", "true");
        final MockHttpServletResponse response = new MockHttpServletResponse();

        PDFDownloader.getBuilder().withRequest(request).withResponse(response)
                .fromString("<html><body><h1>Dictionary terms</h1><p>Data security plan</p></body></html>").build().download();

        final String link = response.getContentAsString();
        // The generated filename starts with Report. The download name is URL form encoded, with
        // spaces as +.
        assertThat(link).startsWith("/report?filename=Report").endsWith("&downloadFilename=Dictionary+Search+Report+Bids.pdf");
        // Decodes the generated filename between the prefix and the first &. The file is then
        // opened from java.io.tmpdir/reports to check that the rendered text is in it.
        final String filename = URLDecoder.decode(link.substring("/report?filename=".length(), link.indexOf('&')), StandardCharsets.UTF_8);
        try (PDDocument pdf = PDDocument.load(new File(System.getProperty("java.io.tmpdir") + File.separator + "reports", filename))) {
            assertThat(new PDFTextStripper().getText(pdf)).contains("Dictionary terms", "Data security plan");
        }
    }
}
