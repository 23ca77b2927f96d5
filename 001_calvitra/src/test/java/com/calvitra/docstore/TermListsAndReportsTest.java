/*
 * Exercises the document-store reporting stack against a folder of two uploaded text documents,
 * set up fresh before each test. Setup uploads through the upload helper and then recomputes the
 * folder's term frequencies, so discovery lists, CSV exports and reports all see counts across
 * both documents. Reports are written under a shared reports directory in the temp folder. The CSV
 * and Word checks read a report back by the filename query parameter of the link the generator
 * returns, while the Excel check streams the workbook through the report controller. Workbooks and
 * Word files are zip archives, so their parts are read by entry name.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.discovery.enums.DiscoveryFilter;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.docupload.UploadedDocument;
import com.calvitra.docx.Config;
import com.calvitra.docx.impl.SplitDetailedAcronymWordReport;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.report.TermListManager;
import com.calvitra.report.controller.ReportController;
import com.calvitra.report.csv.CsvReportGenerator;
import com.calvitra.report.excel.impl.dictionary.DocumentWithTerms;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.response.GroupResponse;
import com.calvitra.service.ExcelService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import au.com.bytecode.opencsv.CSVReader;

import jakarta.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.UriComponentsBuilder;

/** Term lists, discovery exports, document streaming and the Excel and Word reports on a folder of uploaded documents. */
class TermListsAndReportsTest extends DocStoreTestSupport {

    /**
     * Generated reports land here; the helpers resolve a link's filename parameter against this
     * directory to read the file back.
     */
    static final String REPORTS = System.getProperty("java.io.tmpdir") + File.separator + "reports";

    @Autowired
    FileUploadHelper fileUploadHelper;

    @Autowired
    ExcelService excelService;

    @Autowired
    CsvReportGenerator csvReportGenerator;

    @Autowired
    ServletContext servletContext;

    @Autowired
    AsyncJobStore jobStore;

    @Autowired
    ReportController reportController;

    int folder;
    int one;
    int two;

    @BeforeEach
    void folderWithTwoDocuments() throws Exception {
        folder = createFolder("Bids", null);
        one = upload("one.txt", "Data security plan. Security plan review.");
        two = upload("two.txt", "Data security plan for the cloud.");
        // Runs after both uploads so each term's folder frequency counts both documents, e.g.
        // "Data security plan" occurs once in each, for a total of 2.
        new DocumentStore().updateDocSetTermFrequencies(folder);
    }

    /**
     * Writes the text to a temp file and processes it as a one-document batch into the current
     * folder, with the name as its document reference; the id is read from the same
     * UploadedDocument after processing.
     */
    private int upload(final String name, final String text) throws Exception {
        final File file = File.createTempFile("upload", null);
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        final UploadedDocument doc = new UploadedDocument();
        doc.setUploadedFile(file);
        doc.setWorkspaceId(workspaceId);
        doc.setUsername(USER);
        doc.setFolderId(folder);
        doc.setDocRef(name);
        fileUploadHelper.processDocuments(List.of(doc));
        return doc.getDocId();
    }

    /**
     * Turns alternating name and value arguments into the single-valued parameter map the reports
     * read, e.g. ("docSetId", "7", "start", "0") becomes {docSetId=[7], start=[0]}, so it expects
     * an even count.
     */
    private ReportContext context(final String... nameValues) {
        final Map<String, String[]> params = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], new String[]{nameValues[i + 1]});
        }
        return ReportContext.builder().userName(USER).workspaceId(workspaceId).folderId(folder).reportsPath(REPORTS).params(params).build();
    }

    private static List<String[]> csv(final String reportLink) throws Exception {
        // The generator answers a link, not a path; its filename parameter names the CSV inside
        // the reports directory.
        final String filename = UriComponentsBuilder.fromUriString(reportLink).build().getQueryParams().getFirst("filename");
        // The test reads the export as ISO-8859-1; readAll returns the header row first, which the
        // tests check at index 0.
        try (CSVReader reader = new CSVReader(new FileReader(new File(REPORTS, filename), StandardCharsets.ISO_8859_1))) {
            return reader.readAll();
        }
    }

    /**
     * Scans the archive's entries in order and returns the first whose name matches, decoded as
     * UTF-8, or null when none does; the tests use null to tell that a part is missing.
     */
    private static String zipEntry(final byte[] zip, final String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Test
    void aDocumentIsStreamedAsAttachmentOrInlineWithItsContentType() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("User-Agent", "curl");
        final MockHttpServletResponse attachment = new MockHttpServletResponse();
        // Streams stored document one as an attachment named by its document reference, with its
        // stored text as the body.
        new TermListManager(USER).streamDocument(one, folder, request, attachment);
        assertThat(attachment.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"one.txt\"");
        assertThat(attachment.getContentAsString()).isEqualTo("Data security plan. Security plan review.");

        final File pdf = File.createTempFile("inline", ".pdf");
        Files.write(pdf.toPath(), pdf("Quality plan"));
        final MockHttpServletResponse inline = new MockHttpServletResponse();
        // The false argument gives an inline response: no Content-Disposition, and a content type
        // taken from the .pdf name.
        new TermListManager(USER).streamDocument("Plan.pdf", pdf, false, request, inline);
        assertThat(inline.getContentType()).isEqualTo("application/pdf;charset=UTF-8");
        assertThat(inline.getHeader("Content-Disposition")).isNull();
        assertThat(inline.getContentAsByteArray()).startsWith("%PDF".getBytes(StandardCharsets.US_ASCII));
        // Streaming by file removes the file it was given, so the temp PDF is expected to be gone.
        assertThat(pdf).doesNotExist();
    }

    @Test
    void discoveryListsAndTheirCsvExportsHoldTheFolderTerms() throws Exception {
        final TermListManager manager = new TermListManager(USER);
        // Paged discovery terms of the folder, 50 per page from the start; the JSON keys each
        // document's occurrences by its id.
        final String terms = manager.getTerms(context("docSetId", "" + folder, "start", "0", "limit", "50"));
        assertThat(terms).contains("\"Text\":\"Data security plan\"", "\"" + one + "-Occurences\":\"1,");
        assertThat(manager.getGroups(context("docSetId", "" + folder))).contains("\"GroupName\":\"security\"");

        // Groups come from the database as well as from the JSON view, with the theme "security"
        // in both.
        final List<GroupResponse> groups = manager.getDBGroups(folder, -1);
        assertThat(groups).extracting(GroupResponse::getTheme).contains("security");
        // Restricting to document two, the group SECURITY and the text "data" leaves only "Data
        // security plan"; "Security plan review" occurs in document one alone.
        assertThat(manager.getDBTerms(folder, List.of(two), new String[]{"SECURITY"}, "data", DiscoveryFilter.ALL))
                .singleElement().satisfies(g -> {
                    assertThat(g.getTheme()).isEqualTo("SECURITY");
                    assertThat(g.getTerms()).containsExactly("Data security plan");
                });

        final List<String[]> termRows = csv(csvReportGenerator.generateDiscoveryTermsCsv(
                context("docSetId", "" + folder, "start", "0", "limit", "50"), "terms.csv"));
        assertThat(termRows.get(0)).containsExactly("Concept", "Group", "Frequency", "one.txt", "two.txt");
        // One row per concept: its group, a total frequency of 2, then one count column per
        // document in header order, 1 in one.txt and 1 in two.txt.
        assertThat(termRows).anySatisfy(row -> assertThat(row).containsExactly("Data security plan", "plan", "2", "1", "1"));

        // The themes export takes the manager to compute its rows and names the document set
        // through the isDocSet and docSet parameters.
        final List<String[]> themeRows = csv(csvReportGenerator.generateDiscoveryThemesCSV(
                context("docSetId", "" + folder, "start", "0", "limit", "50", "isDocSet", "true", "docSet", "Bids"), manager));
        assertThat(themeRows.get(0)).containsExactly("Themes", "Items", "Frequency");
        assertThat(themeRows).anySatisfy(row -> assertThat(row[0]).isEqualTo("security"));

        // A document without terms lists none.
        final int empty = upload("empty.txt", "");
        // The new document was uploaded after the frequencies were computed, and filtering on it
        // yields a total count of 0.
        assertThat(manager.getTerms(context("docSetId", "" + folder, "documentId", "" + empty, "start", "0", "limit", "50"))).contains("\"TotalCount\":0");
    }

    @Test
    void theExcelReportJobAnswersAReportLinkToAWorkbookWithTheTermsAndTheMacros() throws Exception {
        // Starts an asynchronous Excel discovery report over the given documents and their terms;
        // the lambda adds the folder, the report type and the macro switch to the request
        // parameters before the job runs.
        final var job = excelService.generateReport(new MockHttpServletRequest(servletContext),
                List.of(new DocumentWithTerms(one, "one.txt", List.of("Security plan review", "Data security plan")),
                        new DocumentWithTerms(two, "two.txt", List.of("cloud"))),
                params -> {
                    params.put("docSetId", new String[]{"" + folder});
                    params.put("reportType", new String[]{"excelDiscovery"});
                    params.put("enableMacro", new String[]{"true"});
                    return params;
                });
        AsyncJob done = jobStore.getJob(job.getJobId(), USER);
        // Polls the job's status up to 100 times at 100 ms, about 10 s, while it is queued or
        // running, then requires it to be complete.
        for (int i = 0; i < 100 && (done.getStatus() == AsyncJob.JobStatus.QUEUED || done.getStatus() == AsyncJob.JobStatus.RUNNING); i++) {
            Thread.sleep(100);
        }
        assertThat(done.getStatus()).isEqualTo(AsyncJob.JobStatus.COMPLETE);
        final String link = done.getMetaInfo().get("url");
        // The link carries the stored file name and a plus-encoded download name built from the
        // folder name Bids, with an .xlsm extension because macros were enabled.
        assertThat(link).startsWith("/report?filename=").endsWith("downloadFilename=Discovery+Report+Bids.xlsm");

        final Map<String, List<String>> query = UriComponentsBuilder.fromUriString(link).build().getQueryParams();
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("User-Agent", "curl");
        final MockHttpServletResponse response = new MockHttpServletResponse();
        // The download name is URL-decoded to "Discovery Report Bids.xlsm" before the controller
        // takes it; the controller writes it back percent-encoded into the Content-Disposition
        // header.
        reportController.report(query.get("filename").get(0), URLDecoder.decode(query.get("downloadFilename").get(0), StandardCharsets.UTF_8), request, response);
        assertThat(response.getContentType()).isEqualTo("application/vnd.ms-excel.sheet.macroEnabled.12");
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"Discovery%20Report%20Bids.xlsm\"");
        final byte[] workbook = response.getContentAsByteArray();
        // The first sheet holds the terms of both documents and a numeric cell of 2.
        assertThat(zipEntry(workbook, "xl/worksheets/sheet1.xml"))
                .contains("Data security plan", "Security plan review", "cloud", "<v>2</v>");
        // With macros on, the workbook carries a VBA project part and the macro-enabled main
        // content type.
        assertThat(zipEntry(workbook, "xl/vbaProject.bin")).isNotNull();
        assertThat(zipEntry(workbook, "[Content_Types].xml")).contains("application/vnd.ms-excel.sheet.macroEnabled.main+xml");
    }

    @Test
    void theAcronymWordReportTablesHoldTheAcronymsFoundSplitAtTheConfiguredSize() throws Exception {
        final int doc = upload("rfp.txt", "The Request for Proposal (RFP) is out. Each RFP names the Statement of Work (SOW).");
        // Builds the acronym Word report for one document, with a filename pattern filled in from
        // the document name and a table config of 1; generate returns the report link.
        final URI uri = new SplitDetailedAcronymWordReport(context("docId", "" + doc, "folderId", "" + folder), new TermListManager(USER),
                new DocumentStore(), new Config("%s Acronyms.docx", new Config.TableConfig(1))).generate();
        final Map<String, List<String>> query = UriComponentsBuilder.fromUri(uri).build().getQueryParams();
        // The pattern gives "rfp.txt Acronyms.docx"; the query value is read undecoded, so the
        // space stays a plus.
        assertThat(query.get("downloadFilename")).containsExactly("rfp.txt+Acronyms.docx");

        final String body = zipEntry(Files.readAllBytes(new File(REPORTS, query.get("filename").get(0)).toPath()), "word/document.xml");
        assertThat(body).contains("Acronym Report for rfp.txt", "RFP", "Request for Proposal", "SOW", "Statement of Work",
                "split the output into 2 tables");
        // The two acronyms, RFP and SOW, are split into two tables; splitting the body on the
        // table tag with limit -1 keeps trailing empties and yields 3 pieces.
        assertThat(body.split("<w:tbl>", -1)).hasSize(3);
    }
}
