/*
 * Base class for the folder tests. A static initializer starts the Main server once per JVM, and
 * its port becomes virusscan.url. Before each test, a new workspace row becomes ds-user's default
 * and ContextManager is set up on the test thread, so direct service calls such as createFolder
 * act in that workspace. The helpers upload over MockMvc as ds-user with CSRF and poll the job
 * until it ends, count rows with SQL, and build minimal DOCX and PDF bytes in memory for uploads.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.common.ContextManager;
import com.calvitra.service.FolderService;
import com.calvitra.stubs.Main;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Shared set-up of the legacy folder tests: a new workspace of user ds-user per test (in the
 * thread's request context, and the default workspace of its requests over MockMvc) and the
 * stand-ins, whose virus scanner refuses the EICAR test string.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class DocStoreTestSupport {

    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    static final String USER = "ds-user";
    private static final HttpServer STAND_INS;

    static {
        try {
            // Port 0 lets the OS choose; scannerUrl reads the real port back from the bound
            // address.
            STAND_INS = Main.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void scannerUrl(final DynamicPropertyRegistry registry) {
        registry.add("virusscan.url", () -> "http://127.0.0.1:" + STAND_INS.getAddress().getPort() + "/virusscan/scan");
        registry.add("intercom.api.url", () -> "");
    }

    @Autowired
    DSLContext dsl;

    @Autowired
    FolderService folderService;

    @Autowired
    MockMvc mvc;

    int workspaceId;

    @BeforeEach
    void newWorkspace() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('ws') returning id").get(0, Integer.class);
        // The user row persists across tests, so it is inserted only once, and its default
        // workspace is then moved to this test's new workspace.
        dsl.execute("insert into users (user_name) values (?) on conflict do nothing", USER);
        dsl.execute("update users set default_workspace = ? where user_name = ?", workspaceId, USER);
        // No conflict clause is needed here because the workspace id is new in every test.
        dsl.execute("insert into user_workspaces (user_name, workspace_id) values (?, ?)", USER, workspaceId);
        // Binds the user and workspace to the current thread, so service calls made directly from
        // the test, not through MockMvc, run in the new workspace.
        ContextManager.initContext(USER, workspaceId);
    }

    int createFolder(final String name, final Integer parentId) throws Exception {
        return folderService.createFolder(name, parentId).getId();
    }

    static MockHttpServletRequestBuilder as(final MockHttpServletRequestBuilder request) {
        // Each MockMvc request authenticates as ds-user with role USER and adds a CSRF token,
        // which the upload POST needs.
        return request.with(user(USER).roles("USER")).with(csrf());
    }

    /** Uploads the file into the folder over HTTP; the job's meta info once GET /jobs/{id} reads it COMPLETE. */
    Map<String, String> upload(final int folderId, final String name, final byte[] content) throws Exception {
        // The upload must answer 202 with status QUEUED. The jobId is read as a Number because
        // JsonPath may give an Integer or a Long.
        final long jobId = ((Number) JsonPath.read(mvc.perform(as(multipart("/folders/{id}/upload", folderId)
                        .file(new MockMultipartFile("file", name, null, content)))).andExpect(status().isAccepted())
                .andExpect(jsonPath("$.status").value("QUEUED")).andReturn().getResponse().getContentAsString(), "$.jobId")).longValue();
        // Polls GET /jobs/{id} up to 200 times at 50 ms intervals, about 10 seconds. Any status
        // other than QUEUED or RUNNING ends the wait and must be COMPLETE with the upload message.
        for (int i = 0; i < 200; i++) {
            final String job = mvc.perform(as(get("/jobs/{id}", jobId))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            if (!List.of("QUEUED", "RUNNING").contains(JsonPath.<String>read(job, "$.status"))) {
                assertThat(JsonPath.<String>read(job, "$.status")).isEqualTo("COMPLETE");
                assertThat(JsonPath.<String>read(job, "$.message")).isEqualTo("Upload Complete. Queued for analysis.");
                return JsonPath.read(job, "$.metaInfo");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload job did not finish");
    }

    int count(final String sql, final Object... args) {
        // Wraps any query in select count(*), so callers pass a plain select. For example,
        // count("select 1 from folders where workspace_id = ?", id) gives the number of rows that
        // select returns.
        return dsl.fetchOne("select count(*) from (" + sql + ") q", args).get(0, Integer.class);
    }

    static byte[] docx(final String... paragraphs) throws IOException {
        // Builds the smallest DOCX these tests need: a zip holding only word/document.xml, with
        // one w:p per paragraph. Text is appended unescaped, so paragraphs must not contain XML
        // markup characters.
        final StringBuilder xml = new StringBuilder("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>");
        for (String p : paragraphs) {
            xml.append("<w:p><w:r><w:t>").append(p).append("</w:t></w:r></w:p>");
        }
        xml.append("</w:body></w:document>");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static byte[] pdf(final String line) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                // Places the text 72 points from the left and 700 up from the bottom of the
                // default page. Helvetica can only show characters its encoding covers, so line
                // must stay within them.
                cs.newLineAtOffset(72, 700);
                cs.showText(line);
                cs.endText();
            }
            doc.save(out);
            // The document is saved to memory while still open, and the try block then closes both
            // the document and the stream.
            return out.toByteArray();
        }
    }
}
