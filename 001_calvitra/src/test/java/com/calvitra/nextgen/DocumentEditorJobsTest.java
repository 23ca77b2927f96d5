/*
 * Drives the document, document-editor, misc-analysis, proposal and outline endpoints through
 * MockMvc against the full Spring context and its database. Before each test, workspace() creates
 * a fresh workspace and points two fixed users at it, so rows made by one test never show up in
 * another test's lists. Fixtures come either from HTTP helpers (manualOpportunity, miscAnalysis,
 * upload) or from direct SQL through jOOQ. Checks read back JSON bodies, table rows and DOCX bytes
 * reopened with docx4j. The lock checks depend on call order: one user takes the lock, and the
 * other gets 423 until the lock is released or the holder's sessions are expired.
 */
package com.calvitra.nextgen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.LlmStandIn;
import com.calvitra.session.SessionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Documents, document editors and outlines over HTTP, in a new workspace per test, with the
 * stand-ins' virus scanner and LLM.
 */
@SpringBootTest(properties = "spring.datasource.hikari.maximum-pool-size=4")
@AutoConfigureMockMvc
class DocumentEditorJobsTest extends LlmStandIn {

    /**
     * WRITER creates and uploads everything; OTHER only appears in order to contend for a document
     * lock that WRITER holds.
     */
    private static final String WRITER = "editor-writer";
    private static final String OTHER = "editor-other";
    /**
     * One mapper both serialises request maps and parses response bodies; it is used with no
     * custom configuration.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Runs before the context is built, so the clients bound to these properties resolve to paths
     * on HTTP_PORT, the port inherited from LlmStandIn, for every test in the class.
     */
    @DynamicPropertySource
    static void scanner(DynamicPropertyRegistry registry) {
        registry.add("virusscan.url", () -> "http://127.0.0.1:" + HTTP_PORT + "/virusscan/scan");
        registry.add("intercom.api.url", () -> "");
        registry.add("vt.api.url", () -> "http://127.0.0.1:" + HTTP_PORT + "/vtapi");
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private DSLContext dsl;
    /**
     * Used only to end WRITER's sessions partway through a test, which is what frees the lock
     * WRITER holds so OTHER can take it.
     */
    @Autowired
    private SessionManager sessionManager;

    /**
     * Reassigned before every test, so it always holds the id of the workspace inserted for the
     * current test.
     */
    private int workspaceId;

    /**
     * The two users outlive a single test, so a plain insert would hit the unique user_name on the
     * second test. The upsert instead repoints default_workspace at the new workspace, which is
     * where the signed-in user's requests then land. The membership row can be a plain insert
     * because the workspace id is new each time.
     */
    @BeforeEach
    void workspace() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('editors') returning id").get(0, Integer.class);
        for (String name : new String[]{WRITER, OTHER}) {
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", name, workspaceId);
            dsl.execute("insert into user_workspaces (user_name, workspace_id) values (?, ?)", name, workspaceId);
        }
    }

    /**
     * Builds an in-memory DOCX with one text paragraph per argument, in argument order; with no
     * arguments the package still saves, just with no added paragraphs.
     */
    private static byte[] docx(String... paragraphs) throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        for (String p : paragraphs) {
            pkg.getMainDocumentPart().addParagraphOfText(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return out.toByteArray();
    }

    /**
     * Signs the request as a USER-role user with a CSRF token and fails the test on any status but
     * 200. The body is parsed only if it starts with a brace or bracket or is all digits, so a
     * bare id such as 42 comes back as a numeric node. Any other body, including an empty one,
     * yields null, and chaining get on that throws.
     */
    private JsonNode call(MockHttpServletRequestBuilder request, String as) throws Exception {
        String body = mvc.perform(request.with(user(as).roles("USER")).with(csrf())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return body.startsWith("{") || body.startsWith("[") || body.matches("\\d+") ? JSON.readTree(body) : null;
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    /**
     * Uses the same signing as call but leaves the status unchecked, for requests that are
     * expected to fail or to answer 201 or 204.
     */
    private static MockHttpServletRequestBuilder as(String name, MockHttpServletRequestBuilder request) {
        return request.with(user(name).roles("USER")).with(csrf());
    }

    /**
     * Creation answers 201, which call would reject because it requires 200, so the status is
     * checked here and the id is read from the body directly.
     */
    private int miscAnalysis(String name) throws Exception {
        return JSON.readTree(mvc.perform(as(WRITER, json(post("/api/nextgen/misc-analysis"), Map.of("name", name))))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asInt();
    }

    private int manualOpportunity(String title) throws Exception {
        return call(json(post("/nextgen/opportunity/manual"), Map.of("title", title, "customer", "City Council")), WRITER)
                .get("id").asInt();
    }

    /**
     * The file name drops any .docx from the title and then appends it once, so both "Scope of
     * Work.docx" and "Pricing" end in a single .docx suffix, while the title parameter is sent
     * unchanged. param names the owner field the endpoint expects, such as opportunityId or
     * proposalId.
     */
    private JsonNode upload(String path, String param, int ownerId, String title, byte[] content) throws Exception {
        return call(multipart(path).file(new MockMultipartFile("file", title.replace(".docx", "") + ".docx", "application/octet-stream", content))
                .param(param, String.valueOf(ownerId)).param("title", title).param("source", "LOCAL"), WRITER);
    }

    @Test
    void listsRetagsStreamsDownloadsAndDeletesDocumentsOfAnOpportunityAndTheWorkspace() throws Exception {
        int opportunity = manualOpportunity("Bridge Repair");
        int doc = upload("/nextgen/document-editors/opportunity/upload", "opportunityId", opportunity, "Scope of Work.docx",
                docx("The contractor shall repair the bridge.")).get("id").asInt();
        upload("/nextgen/document-editors/opportunity/upload", "opportunityId", opportunity, "Pricing", docx("Fixed price."));

        // This call only asserts status 200; the next request repeats it in order to assert on the
        // listed entries.
        call(get("/nextgen/document").param("entityType", "OPPORTUNITY").param("entityId", String.valueOf(opportunity)), WRITER);
        mvc.perform(get("/nextgen/document").param("entityType", "OPPORTUNITY").param("entityId", String.valueOf(opportunity))
                        .with(user(WRITER).roles("USER")))
                .andExpect(jsonPath("$", hasSize(2))).andExpect(jsonPath("$[0].origin").value("OPPORTUNITY"))
                .andExpect(jsonPath("$[0].originId").value(opportunity));
        // The lowercase term still finds the capitalised title, and "Pricing" is left out.
        mvc.perform(get("/nextgen/workspace/documents").param("search", "scope").with(user(WRITER).roles("USER")))
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].name").value("Scope of Work.docx"));
        // With two documents and one per page, exactly one comes back; the expected name fixes
        // which of the two lands on page 1 under descending order.
        mvc.perform(get("/nextgen/workspace/documents").param("sortOrder", "DESC").param("pageSize", "1").param("pageNumber", "1")
                        .with(user(WRITER).roles("USER")))
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].name").value("Pricing"));
        mvc.perform(get("/nextgen/document/types").with(user(WRITER).roles("USER"))).andExpect(jsonPath("$", hasItem("PROPOSAL_WRITING")));

        // The new type is read back from the table rather than from the response.
        call(json(patch("/nextgen/document"), Map.of("id", doc, "type", "PROPOSAL_WRITING")), WRITER);
        assertThat(dsl.fetchValue("select type from nextgen_document where id = ?", doc)).isEqualTo("PROPOSAL_WRITING");

        // The stream endpoint returns the file without a custom properties part, while download
        // adds one that carries the document id under vt-metadata-documentId; both requests send
        // the same User-Agent header.
        byte[] streamed = mvc.perform(get("/nextgen/document/{id}/stream", doc).header("User-Agent", "curl/8").with(user(WRITER).roles("USER")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(WordprocessingMLPackage.load(new ByteArrayInputStream(streamed)).getDocPropsCustomPart()).isNull();
        byte[] downloaded = mvc.perform(get("/nextgen/document/{id}/download", doc).header("User-Agent", "curl/8").with(user(WRITER).roles("USER")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        Properties custom = WordprocessingMLPackage.load(new ByteArrayInputStream(downloaded)).getDocPropsCustomPart().getContents();
        assertThat(custom.getProperty()).anySatisfy(p -> {
            assertThat(p.getName()).isEqualTo("vt-metadata-documentId");
            assertThat(p.getLpwstr()).isEqualTo(String.valueOf(doc));
        });

        // The contract is inserted straight into the tables, with a contract_details_sam_gov row
        // beside it, before a document is uploaded under it.
        int contract = dsl.fetchOne("insert into contract (workspace_id, name) values (?, 'Bridge maintenance') returning id", workspaceId)
                .get(0, Integer.class);
        dsl.execute("insert into contract_details_sam_gov (contract_id) values (?)", contract);
        upload("/nextgen/document-editors/contract/upload", "contractId", contract, "Contract terms", docx("Net 30."));
        // An upload sent without a type is listed as UNKNOWN.
        mvc.perform(get("/nextgen/document").param("entityType", "CONTRACT").param("entityId", String.valueOf(contract))
                        .with(user(WRITER).roles("USER")))
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].type").value("UNKNOWN"));

        // After the delete, only "Pricing" remains under the opportunity; the NotExcel file type
        // filter still lists this Word upload.
        call(delete("/nextgen/document/{id}", doc), WRITER);
        mvc.perform(get("/nextgen/{id}/documents", opportunity).param("fileType", "NotExcel").with(user(WRITER).roles("USER")))
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].name").value("Pricing"));
    }

    @Test
    void editsAnOpportunityDocumentThroughVersionsAndRefusesALockHeldByAnotherUserTillTheHoldersSessionEnds() throws Exception {
        int opportunity = manualOpportunity("Harbour Dredging");
        String base = "/nextgen/document-editors/opportunity";
        // Creating from HTML returns the new document's id, a non-blank flowId and the watch word
        // list it used, here the one named Default.
        JsonNode created = call(json(post(base), Map.of("opportunityId", opportunity, "title", "Approach",
                "html", "<p>We will dredge the harbour.</p>")), WRITER);
        int doc = created.get("id").asInt();
        assertThat(created.get("flowId").asText()).isNotBlank();
        assertThat(created.get("lastUsedWatchWordList").get("name").asText()).isEqualTo("Default");

        // A revision adds a version to the same document rather than creating a new document, as
        // the single-entry list below confirms.
        call(json(post(base + "/create-revision"), Map.of("opportunityId", opportunity, "documentId", doc, "title", "Approach v2",
                "content", "<p>We will dredge the harbour twice.</p>", "versionComment", "second pass")), WRITER);
        JsonNode versions = call(get(base + "/{id}/versions", doc).param("opportunityId", String.valueOf(opportunity)), WRITER);
        assertThat(versions).hasSize(2);
        // A revision under another opportunity than the document's is refused.
        int other = manualOpportunity("Canal Survey");
        // The refusal is not turned into an HTTP status; the exception escapes MockMvc.perform
        // with the IllegalArgumentException as its cause.
        assertThatThrownBy(() -> mvc.perform(as(WRITER, json(post(base + "/create-revision"), Map.of("opportunityId", other,
                "documentId", doc, "title", "Approach v3", "content", "<p>Survey the canal.</p>")))))
                .hasCauseInstanceOf(IllegalArgumentException.class);
        // Versions come newest first: index 1 holds the original text, whose "harbour." only
        // appears before the revision changed it to "harbour twice.".
        int first = versions.get(1).get("versionId").asInt();
        assertThat(call(get(base + "/{id}/version/{v}", doc, first).param("opportunityId", String.valueOf(opportunity)), WRITER)
                .get("content").asText()).contains("dredge the harbour.");
        // Reading the document without a version id returns the latest revision's title and
        // content.
        JsonNode latest = call(get(base + "/{id}", doc).param("opportunityId", String.valueOf(opportunity)), WRITER);
        assertThat(latest.get("title").asText()).isEqualTo("Approach v2");
        assertThat(latest.get("content").asText()).contains("twice");
        assertThat(call(get(base).param("opportunityId", String.valueOf(opportunity)), WRITER)).hasSize(1);

        // Export converts the posted title and HTML parameters straight to a DOCX, without
        // reference to any stored document.
        byte[] exported = mvc.perform(post(base + "/export").param("title", "Approach").param("html", "<p>Exported text</p>")
                        .with(user(WRITER).roles("USER")).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(WordprocessingMLPackage.load(new ByteArrayInputStream(exported)).getMainDocumentPart().getContent().toString())
                .isNotEmpty();

        // WRITER takes the lock; OTHER's lock request and OTHER's delete are both refused with 423
        // while WRITER holds it.
        call(get(base + "/document/lock").param("docId", String.valueOf(doc)), WRITER);
        mvc.perform(get(base + "/document/lock").param("docId", String.valueOf(doc)).with(user(OTHER).roles("USER")))
                .andExpect(status().isLocked());
        mvc.perform(delete(base + "/{id}", doc).with(user(OTHER).roles("USER")).with(csrf())).andExpect(status().isLocked());
        // Expiring WRITER's sessions releases the lock, so OTHER can then lock, unlock and delete
        // the document; the final count confirms the row is gone.
        sessionManager.expireUserSessions(WRITER);
        call(get(base + "/document/lock").param("docId", String.valueOf(doc)), OTHER);
        call(get(base + "/document/unlock").param("docId", String.valueOf(doc)), OTHER);
        call(delete(base + "/{id}", doc), OTHER);
        assertThat(dsl.fetchCount(dsl.selectFrom("nextgen_document").where("id = ?", doc))).isZero();
    }

    @Test
    void keepsThePicturesOfAnUploadedDocumentInline() throws Exception {
        // Builds a DOCX whose only added paragraph holds a run with a 4 by 4 PNG as an inline
        // drawing, so the document carries an image part but no text.
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Drawing drawing = new Drawing();
        drawing.getAnchorOrInline().add(BinaryPartAbstractImage.createImagePart(pkg, png.toByteArray()).createImageInline("logo", "logo", 1, 2, false));
        R run = new R();
        run.getContent().add(drawing);
        P paragraph = new P();
        paragraph.getContent().add(run);
        pkg.getMainDocumentPart().addObject(paragraph);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);

        int opportunity = manualOpportunity("Signage");
        int doc = upload("/nextgen/document-editors/opportunity/upload", "opportunityId", opportunity, "Logo", out.toByteArray()).get("id").asInt();
        // The editor content embeds the picture as an img tag with a base64 PNG data URI rather
        // than as a reference to a separate file.
        assertThat(call(get("/nextgen/document-editors/opportunity/{id}", doc).param("opportunityId", String.valueOf(opportunity)), WRITER)
                .get("content").asText()).contains("<img", "src=\"data:image/png;base64,");
    }

    @Test
    void scoresAVersionFromItsTextWithTheWatchWordListAndWhitelist() throws Exception {
        // The flag row is inserted only if absent, since it may already exist. The whitelist is a
        // Postgres array literal holding the single word really.
        dsl.execute("insert into feature_flags values ('scoring-mode', true) on conflict do nothing");
        dsl.execute("insert into readability_configuration (workspace_id, whitelist) values (?, '{really}')", workspaceId);
        int opportunity = manualOpportunity("Runway Lighting");
        // The HTML has two paragraphs and three sentences of 5, 4 and 27 words. With minWordCount
        // 10, only the 27-word sentence counts as long. With really whitelisted, the summary
        // expects exactly one watch word.
        String html = "<p>We will replace the lights. It is really simple.</p>"
                + "<p>The team will very carefully survey every runway light and every cable and every transformer on the airfield "
                + "before any replacement work begins on the night shifts.</p>";
        JsonNode doc = call(json(post("/nextgen/document-editors/opportunity"), Map.of("opportunityId", opportunity, "title", "Plan", "html", html)), WRITER);
        // Template for the per-version paths: the document id, then the action name filled in by
        // formatted, then the version id returned at creation.
        String version = "/" + doc.get("id").asInt() + "/%s/" + doc.get("versionId").asInt();
        String base = "/nextgen/document-editors/opportunity/" + opportunity;

        JsonNode summary = call(get(base + version.formatted("summary")), WRITER);
        assertThat(summary.get("sentenceCount").asInt()).isEqualTo(3);
        assertThat(summary.get("paragraphCount").asInt()).isEqualTo(2);
        assertThat(summary.get("watchwordCount").asInt()).isEqualTo(1);
        assertThat(summary.get("longSentenceCount").asInt()).isEqualTo(1);
        JsonNode issues = call(get(base + version.formatted("issues")).param("minWordCount", "10"), WRITER);
        // The two issues are the one watch word and the one long sentence already counted in the
        // summary.
        assertThat(issues.get("total").asInt()).isEqualTo(2);
        assertThat(issues.get("issues")).extracting(i -> i.get("type").asText()).containsExactlyInAnyOrder("WATCH_WORD", "LONG_SENTENCE");
        // The opportunity-wide readability list holds only this document, and its Flesch reading
        // ease must match the value in the per-version summary.
        assertThat(call(get(base + "/readability-scores"), WRITER).get("documents")).singleElement()
                .satisfies(d -> assertThat(d.get("fleschReadingEase").asDouble()).isEqualTo(summary.get("fleschReadingEase").asDouble()));
        // The same document and version under the misc-analysis path answer 404, because the
        // document belongs to an opportunity.
        mvc.perform(get("/nextgen/document-editors/misc-analysis/" + opportunity + version.formatted("summary"))
                .with(user(WRITER).roles("USER"))).andExpect(status().isNotFound());
    }

    @Test
    void keepsResearchAndProposalWritingDocumentsOfAMiscAnalysisApart() throws Exception {
        int analysis = miscAnalysis("Market scan");
        String base = "/nextgen/document-editors/misc-analysis";
        // An upload under a misc analysis is listed as research, while a document created through
        // proposal-writing is listed only there; each list holds exactly one title.
        upload(base + "/upload", "miscAnalysisId", analysis, "Competitors", docx("Three competitors bid last year."));
        call(json(post(base + "/proposal-writing"), Map.of("miscAnalysisId", analysis, "title", "Win themes", "html", "<p>Speed.</p>")), WRITER);

        assertThat(call(get(base + "/research").param("miscAnalysisId", String.valueOf(analysis)), WRITER))
                .extracting(n -> n.get("title").asText()).containsExactly("Competitors");
        assertThat(call(get(base + "/proposal-writing").param("miscAnalysisId", String.valueOf(analysis)), WRITER))
                .extracting(n -> n.get("title").asText()).containsExactly("Win themes");
    }

    @Test
    void createsUploadsIntoListsArchivesAndLinksDocumentsToMiscAnalyses() throws Exception {
        String base = "/api/nextgen/misc-analysis";
        int id = miscAnalysis("Market scan");
        int doc = upload("/nextgen/document-editors/misc-analysis/upload", "miscAnalysisId", id, "Prices", docx("Prices fell.")).get("id").asInt();
        // The update response reports the one uploaded document, which shows the upload linked it
        // to the analysis.
        assertThat(call(json(put(base + "/{id}", id), Map.of("name", "Market scan 2027", "description", "Competitors and prices")), WRITER)
                .get("documentCount").asInt()).isEqualTo(1);
        // The search term matches only the renamed analysis, and its writing-and-editing count of
        // 1 is the uploaded document.
        assertThat(call(get(base + "/list").param("sortColumn", "name").param("searchQuery", "2027"), WRITER)).singleElement()
                .satisfies(m -> assertThat(m.get("writingAndEditingCount").asInt()).isEqualTo(1));

        // Archiving answers 204 and moves the analysis from the active list to the archived one.
        // It is unarchived before its document is unlinked and relinked, since linking to an
        // archived analysis is refused.
        mvc.perform(as(WRITER, post(base + "/{id}/archive", id))).andExpect(status().isNoContent());
        assertThat(call(get(base + "/list"), WRITER)).isEmpty();
        assertThat(call(get(base + "/archived"), WRITER)).extracting(m -> m.get("id").asInt()).containsExactly(id);
        mvc.perform(as(WRITER, post(base + "/{id}/unarchive", id))).andExpect(status().isNoContent());
        // Unlinking leaves the document list empty; posting to the same path relinks the document
        // and brings the count back to 1.
        call(delete(base + "/{id}/documents/{doc}", id, doc), WRITER);
        assertThat(call(get(base + "/{id}/documents", id), WRITER)).isEmpty();
        call(post(base + "/{id}/documents/{doc}", id, doc), WRITER);
        assertThat(call(get(base + "/{id}", id), WRITER).get("documentCount").asInt()).isEqualTo(1);
        assertThat(call(get(base + "/summary"), WRITER).get("active").asInt()).isEqualTo(1);
    }

    @Test
    void refusesUnknownMiscAnalysesDuplicateNamesAndChangesToArchivedOnes() throws Exception {
        String base = "/api/nextgen/misc-analysis";
        int id = miscAnalysis("Market scan");
        // A second analysis with an existing name gets 409, and a blank name gets 400.
        mvc.perform(as(WRITER, json(post(base), Map.of("name", "Market scan")))).andExpect(status().isConflict());
        mvc.perform(as(WRITER, json(post(base), Map.of("name", " ")))).andExpect(status().isBadRequest());
        // Archiving twice gets 409 the second time, and linking a document to the archived
        // analysis is also refused with 409.
        mvc.perform(as(WRITER, post(base + "/{id}/archive", id))).andExpect(status().isNoContent());
        mvc.perform(as(WRITER, post(base + "/{id}/archive", id))).andExpect(status().isConflict());
        mvc.perform(as(WRITER, post(base + "/{id}/documents/{doc}", id, 1))).andExpect(status().isConflict());
        // After deletion, both reading and updating the analysis answer 404.
        call(delete(base + "/{id}", id), WRITER);
        mvc.perform(as(WRITER, get(base + "/{id}", id))).andExpect(status().isNotFound());
        mvc.perform(as(WRITER, json(put(base + "/{id}", id), Map.of("name", "Renamed")))).andExpect(status().isNotFound());
    }

    @Test
    void writesAProposalDocumentThroughItsEditorAndRefusesALockHeldByAnotherUser() throws Exception {
        // The proposal endpoint answers with a bare number, which call parses into a numeric node.
        int proposal = call(post("/nextgen/proposal/{id}", manualOpportunity("Ferry Terminal")), WRITER).asInt();
        String base = "/nextgen/document-editors/proposal";
        String key = String.valueOf(proposal);
        // The proposal's document is uploaded and then revised; it stays a single document with
        // two versions, newest first.
        int doc = upload(base + "/upload", "proposalId", proposal, "Technical volume", docx("We will build the terminal.")).get("id").asInt();
        call(json(post(base + "/create-revision"), Map.of("proposalId", proposal, "documentId", doc, "title", "Technical volume",
                "content", "<p>We will build the terminal twice.</p>")), WRITER);
        assertThat(call(get(base).param("proposalId", key), WRITER)).extracting(d -> d.get("title").asText())
                .containsExactly("Technical volume");
        JsonNode versions = call(get(base + "/{id}/versions", doc).param("proposalId", key), WRITER);
        assertThat(versions).hasSize(2);
        // Index 1 is the uploaded version, so it lacks the word the revision added, while the
        // plain read returns the revised content.
        assertThat(call(get(base + "/{id}/version/{v}", doc, versions.get(1).get("versionId").asInt()).param("proposalId", key), WRITER)
                .get("content").asText()).doesNotContain("twice");
        assertThat(call(get(base + "/{id}", doc).param("proposalId", key), WRITER).get("content").asText()).contains("twice");

        // Here the holder releases the lock explicitly, without expiring sessions. After that
        // OTHER can delete the document, and the list empties.
        call(get(base + "/document/lock").param("docId", String.valueOf(doc)), WRITER);
        mvc.perform(as(OTHER, get(base + "/document/lock").param("docId", String.valueOf(doc)))).andExpect(status().isLocked());
        mvc.perform(as(OTHER, delete(base + "/{id}", doc))).andExpect(status().isLocked());
        call(get(base + "/document/unlock").param("docId", String.valueOf(doc)), WRITER);
        call(delete(base + "/{id}", doc), OTHER);
        assertThat(call(get(base).param("proposalId", key), WRITER)).isEmpty();
    }

    @Test
    void generatesAnOutlineOverHttpForAProposalWithDocumentsAndStartsWritingFromIt() throws Exception {
        int opportunity = manualOpportunity("Network Operations");
        int proposal = call(post("/nextgen/proposal/{id}", opportunity), WRITER).asInt();
        // The source document and its paragraphs are written straight to the tables, with each
        // paragraph's text kept under the text key of its stats JSON. The document is then linked
        // to the proposal through proposal_docs.
        int doc = dsl.fetchOne("insert into nextgen_document (name, source, file_type) values ('Section L.docx', 'LOCAL', 'Word') returning id")
                .get(0, Integer.class);
        String[] paragraphs = {"Volume I: Technical Proposal, 30 pages.", "The offeror shall describe its approach to network monitoring."};
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, jsonb_build_object('text', ?::text))",
                    doc, i, paragraphs[i]);
        }
        dsl.execute("insert into proposal_docs values (?, ?)", proposal, doc);

        String owner = "/api/proposal-outlines/owner/proposal/" + proposal;
        // Outline generation is asynchronous: the request answers 202, and the outline is read
        // back by owner.
        mvc.perform(json(post("/api/proposal-outlines"), Map.of("ownerType", "proposal", "ownerId", proposal, "documentIds", new int[]{doc}))
                .with(user(WRITER).roles("USER")).with(csrf())).andExpect(status().isAccepted());
        JsonNode outline = null;
        // Polls every 100 ms for up to 300 tries, about 30 seconds, and stops on FAILED or once
        // sections appear. If neither happens, the loop simply ends and the status check below
        // fails.
        for (int i = 0; i < 300; i++) {
            outline = call(get(owner), WRITER);
            // COMPLETED is written before the item rows the read is built from.
            if ("FAILED".equals(outline.get("processingStatus").asText()) || outline.path("outlineData").has("sections")) {
                break;
            }
            Thread.sleep(100);
        }
        assertThat(outline.get("processingStatus").asText()).isEqualTo("COMPLETED");
        // The first section's id names the outline item to start writing from.
        int item = outline.get("outlineData").get("sections").get(0).get("id").asInt();

        // With allSections false, writing starts for this one item; the call answers 201 with the
        // id of a new document typed PROPOSAL_WRITING.
        String written = mvc.perform(json(post(owner + "/items/{item}/start-writing", item), Map.of("allSections", false))
                        .with(user(WRITER).roles("USER")).with(csrf()))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        int writing = JSON.readTree(written).get("documentId").asInt();
        assertThat(dsl.fetchValue("select type from nextgen_document where id = ?", writing)).isEqualTo("PROPOSAL_WRITING");

        // The whole outline exports as a DOCX whose main part is not empty.
        byte[] exported = mvc.perform(post(owner + "/export").with(user(WRITER).roles("USER")).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(WordprocessingMLPackage.load(new ByteArrayInputStream(exported)).getMainDocumentPart().getContent()).isNotEmpty();
    }
}
