/*
 * Drives the shredding HTTP routes end to end against the database. Each test seeds a fresh
 * workspace, two users and a three-term dictionary in workspace(), links a two-paragraph document
 * to an opportunity, proposal or misc analysis, then starts a report job with create(). It then
 * reads, reviews, locks, exports, renames and deletes that report. Report creation and exports
 * answer 202 with a job id, and job() polls /jobs/{id} until the job ends, so every later call
 * depends on that wait. Requests go out through as(), which adds a USER-role principal and a CSRF
 * token; call() adds a JSON body and always acts as USER.
 */
package com.calvitra.nextgen.shredding;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Shredding reports of documents of an opportunity, a proposal and a misc analysis, through the shredding routes. */
@SpringBootTest
@AutoConfigureMockMvc
class ShreddingJobsTest {

    /**
     * Two users are needed so the lock checks can have one user hold a report while the other is
     * refused.
     */
    private static final String USER = "shred-user";
    private static final String OTHER = "shred-other";

    @Autowired private MockMvc mvc;
    @Autowired private DSLContext dsl;
    @Autowired private ObjectMapper objectMapper;

    /**
     * Both are set anew before each test; every test gets a workspace of its own, so reports and
     * dictionaries of earlier tests never appear in its lists.
     */
    private int workspaceId;
    private int dictionaryId;

    @BeforeEach
    void workspace() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('shredding') returning id").get(0, Integer.class);
        // The upsert moves a user left by an earlier test to this test's workspace instead of
        // failing on the unique user name.
        for (String user : List.of(USER, OTHER)) {
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", user, workspaceId);
        }
        // Against the seeded document these three terms give four hits: shall and radar twice in
        // the first paragraph, payment in the second.
        dictionaryId = dictionary("Bid terms", "radar:Equipment", "shall:Obligation", "payment:Finance");
    }

    /**
     * Each term comes as term:category and is split at the colon. An entry without a colon fails
     * on parts[1], and anything after a second colon is dropped. The hash column gets the name's
     * String.hashCode as text.
     */
    private int dictionary(String name, String... terms) {
        int id = dsl.fetchOne("insert into dictionary (workspace_id, name, hash) values (?, ?, ?) returning id", workspaceId, name,
                name.hashCode() + "").get(0, Integer.class);
        for (String term : terms) {
            String[] parts = term.split(":");
            dsl.execute("insert into dictionary_term (dictionary_id, term, category) values (?, ?, ?)", id, parts[0], parts[1]);
        }
        return id;
    }

    /** A document of two paragraphs linked to the entity through the docs table. */
    private int document(String docsTable, String column, int entityId) {
        // The stored bytes are fixed, and the document route must return them unchanged, which the
        // review test checks.
        int doc = dsl.fetchOne("insert into nextgen_document (name, content, word_count) values ('sow.docx', ?, 15) returning id",
                "word content".getBytes(StandardCharsets.UTF_8)).get(0, Integer.class);
        // The first text holds two sentences, so sentence views see three sentences in all while
        // paragraph views see two paragraphs.
        String[] texts = {"The contractor shall deliver the radar. The radar must be tested.", "Payment terms apply."};
        for (int i = 0; i < texts.length; i++) {
            // The JSON is built by concatenation, so the texts must hold no quotes or backslashes.
            // sectionNumber is the index plus one, giving sections 1 and 2.
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, ?::jsonb)", doc, i,
                    "{\"index\":" + i + ",\"text\":\"" + texts[i] + "\",\"sectionNumber\":\"" + (i + 1) + "\"}");
        }
        // Table and column names are joined into the SQL, so callers must pass the docs table and
        // id column that belong to the entity.
        dsl.execute("insert into " + docsTable + " (" + column + ", nextgen_document_id) values (?, ?)", entityId, doc);
        return doc;
    }

    private int opportunity() {
        return dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Radar') returning id", workspaceId).get(0, Integer.class);
    }

    /**
     * Every route needs a principal with role USER, and the CSRF token lets POST, PUT and DELETE
     * pass the security filter.
     */
    private static MockHttpServletRequestBuilder as(String username, MockHttpServletRequestBuilder request) {
        return request.with(user(username).roles("USER")).with(csrf());
    }

    private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
        return mvc.perform(as(USER, request).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /** The job started by the answer (202), once /jobs/{id} has it COMPLETE or ERROR. */
    private JsonNode job(ResultActions started) throws Exception {
        // The start call must answer 202, and its body carries the jobId that the polling below
        // follows.
        long id = objectMapper.readTree(started.andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString())
                .get("jobId").asLong();
        // There are at most 200 polls 50 ms apart, so a job gets roughly ten seconds before the
        // test fails.
        for (int i = 0; i < 200; i++) {
            JsonNode job = objectMapper.readTree(mvc.perform(as(USER, get("/jobs/{id}", id))).andReturn().getResponse().getContentAsString());
            if (List.of("COMPLETE", "ERROR").contains(job.get("status").asText())) {
                return job;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("job did not finish");
    }

    /**
     * Starts a report of the document with the given dictionary and name. The job must end
     * COMPLETE, and its metaInfo carries the new report id, which callers append to the base path.
     */
    private int create(String base, int doc, String name, int dictionary) throws Exception {
        JsonNode job = job(mvc.perform(as(USER, post(base + "/shred-reports")).param("nextgenDocumentId", "" + doc)
                .param("dictionaryId", "" + dictionary).param("reportName", name)));
        assertThat(job.get("status").asText()).isEqualTo("COMPLETE");
        return job.at("/metaInfo/reportId").asInt();
    }

    @Test
    void createsAndReadsAReport() throws Exception {
        int opp = opportunity();
        String base = "/nextgen/shredding/opportunity/" + opp;
        int doc = document("opportunity_docs", "opportunity_id", opp);
        String report = base + "/shred-reports/" + create(base, doc, "Radar shred", dictionaryId);

        // The four hits are as traced in workspace(), and both paragraphs are still UNMARKED
        // because nothing has been reviewed yet.
        mvc.perform(as(USER, get(report))).andExpect(jsonPath("$.totalHits").value(4))
                .andExpect(jsonPath("$.isLockedByAnotherUser").value(false)).andExpect(jsonPath("$.criticalitySummary.counts.UNMARKED").value(2));
        mvc.perform(as(USER, get(base + "/shred-reports"))).andExpect(jsonPath("$[*].name").value(contains("Radar shred")));
        // Only the Equipment category is asked for, so only radar is counted, twice in the first
        // paragraph.
        call(post(report + "/categories?validate=true"), "{\"categories\":[\"Equipment\"]}")
                .andExpect(jsonPath("$[0].occurrences").value(2)).andExpect(jsonPath("$[0].terms", is(Map.of("radar", 2))));
        // Hits per section follow the paragraphs: 3 for section 1 (shall, radar, radar) and 1 for
        // section 2 (payment).
        mvc.perform(as(USER, get(report + "/sections"))).andExpect(jsonPath("$[*].hits").value(contains(3, 1)));
        // Sentence view with paragraph 1 hidden leaves the two sentences of the first paragraph:
        // the first has radar and shall, the second radar only.
        call(post(report + "/term-instances"), "{\"byParagraph\":false,\"hiddenParagraphs\":[1]}")
                .andExpect(jsonPath("$[*].terms").value(contains(List.of("radar", "shall"), List.of("radar"))));
        call(post(report + "/with-term-instances"), "{\"byParagraph\":true}")
                .andExpect(jsonPath("$.report.name").value("Radar shred"))
                .andExpect(jsonPath("$.paragraphTermInstances[*].hits").value(contains(3, 1)));

        // Another dictionary gives other hits; a report of a missing dictionary fails its job.
        mvc.perform(as(USER, put(report + "/dictionary").param("dictionaryId", "" + dictionary("Tests", "tested:Quality"))))
                .andExpect(status().isOk());
        // The Tests dictionary holds only tested, which occurs once in the document.
        mvc.perform(as(USER, get(report))).andExpect(jsonPath("$.totalHits").value(1));
        mvc.perform(as(USER, put(report + "/dictionary").param("dictionaryId", "-1"))).andExpect(status().isNotFound());
        // Adding terms to the first dictionary and switching back gives 5 hits: the earlier four
        // plus terms in the second paragraph, counted after refresh reruns the shredding.
        dsl.execute("insert into dictionary_term (dictionary_id, term, category) values (?, 'terms', 'Finance')", dictionaryId);
        mvc.perform(as(USER, put(report + "/dictionary").param("dictionaryId", "" + dictionaryId))).andExpect(status().isOk());
        mvc.perform(as(USER, put(report + "/refresh"))).andExpect(status().isOk());
        mvc.perform(as(USER, get(report))).andExpect(jsonPath("$.totalHits").value(5));
        // A report of a missing dictionary still answers 202; the failure shows only in the
        // finished job's errorCode.
        JsonNode failed = job(mvc.perform(as(USER, post(base + "/shred-reports")).param("nextgenDocumentId", "" + doc)
                .param("dictionaryId", "-1").param("reportName", "No dictionary")));
        assertThat(failed.at("/metaInfo/errorCode").asText()).isEqualTo("DICTIONARY_NOT_FOUND");
    }

    @Test
    void reviewsLocksRenamesExportsAndDeletesAReport() throws Exception {
        int opp = opportunity();
        int doc = document("opportunity_docs", "opportunity_id", opp);
        String base = "/nextgen/shredding/opportunity/" + opp;
        String report = base + "/shred-reports/" + create(base, doc, "Review", dictionaryId);
        // The first paragraph-view instance supplies the paragraph id that the review updates
        // below refer to.
        int paragraph = objectMapper.readTree(call(post(report + "/term-instances"), "{\"byParagraph\":true}").andReturn().getResponse()
                .getContentAsString()).get(0).get("paragraphId").asInt();
        String high = "{\"byParagraph\":true,\"paragraphUpdates\":[{\"paragraphId\":" + paragraph
                + ",\"criticality\":\"HIGH\",\"notes\":\"Check the radar spec\"}]}";

        // Another user's lock refuses the lock, the review (which writes nothing) and the delete.
        mvc.perform(as(USER, get(report + "/lock"))).andExpect(status().isOk());
        // While USER holds the lock, OTHER gets 423 on lock, save and delete alike.
        mvc.perform(as(OTHER, get(report + "/lock"))).andExpect(status().isLocked());
        mvc.perform(as(OTHER, put(report + "/save")).contentType(MediaType.APPLICATION_JSON).content(high)).andExpect(status().isLocked());
        mvc.perform(as(OTHER, delete(report))).andExpect(status().isLocked());
        // HIGH is absent because OTHER's refused save wrote nothing.
        mvc.perform(as(OTHER, get(report))).andExpect(jsonPath("$.isLockedByAnotherUser").value(true))
                .andExpect(jsonPath("$.criticalitySummary.counts.HIGH").doesNotExist());
        // USER's own save passes. The report is then IN_PROGRESS and reads back unlocked, with one
        // paragraph HIGH and the other still UNMARKED.
        call(put(report + "/save"), high).andExpect(status().isOk());
        mvc.perform(as(USER, get(report))).andExpect(jsonPath("$.status").value("IN_PROGRESS")).andExpect(jsonPath("$.locked").value(false))
                .andExpect(jsonPath("$.criticalitySummary.counts.HIGH").value(1)).andExpect(jsonPath("$.criticalitySummary.counts.UNMARKED").value(1));

        // Switching to sentence view clears the paragraph review and counts the sentences.
        call(put(report + "/complete"), "{\"byParagraph\":false,\"paragraphUpdates\":[{\"paragraphId\":" + paragraph
                + ",\"sentenceIndex\":1,\"criticality\":\"LOW\",\"notes\":\"Test plan\"}]}").andExpect(status().isOk());
        // There are three sentences: sentence 1 is LOW and the other two are UNMARKED, and the
        // paragraph's HIGH from the save is gone.
        mvc.perform(as(USER, get(report))).andExpect(jsonPath("$.criticalitySummary.counts.LOW").value(1))
                .andExpect(jsonPath("$.criticalitySummary.counts.UNMARKED").value(2)).andExpect(jsonPath("$.criticalitySummary.counts.HIGH").doesNotExist());
        call(post(report + "/term-instances"), "{\"byParagraph\":false}")
                .andExpect(jsonPath("$[*].criticality").value(contains("UNMARKED", "LOW", "UNMARKED")));

        String options = "{\"splitBySentence\":true,\"highlightAllTerms\":true,\"criticalityFilters\":[\"LOW\"]}";
        // Both exports run as jobs; download() checks each job ended COMPLETE and fetches the file
        // from the url in its metaInfo.
        assertThat(download(job(call(post(report + "/excel?reportType=EXCEL_CATEGORY_SHRED"), options)))).isNotEmpty();
        JsonNode word = job(call(post(report + "/annotated-document"), "{\"fileName\":\"Annotated\",\"shredOptions\":" + options + "}"));
        assertThat(word.at("/metaInfo/url").asText()).contains(".docx");
        assertThat(download(word)).isNotEmpty();
        mvc.perform(as(USER, get(report + "/document").header("User-Agent", "curl"))).andExpect(content().string("word content"));

        // A second report named Other makes the rename to Other collide. The padded spaces still
        // give REPORT_NAME_DUPLICATE, so the name is trimmed before the duplicate check.
        create(base, doc, "Other", dictionaryId);
        call(put(report + "/name"), "{\"name\":\" Other \"}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("REPORT_NAME_DUPLICATE"));
        call(put(report + "/name"), "{\"name\":\" Final \"}").andExpect(jsonPath("$.name").value("Final"));
        // After the delete only the report named Other is listed, and both the report and its lock
        // route answer 404.
        mvc.perform(as(USER, delete(report))).andExpect(status().isOk());
        mvc.perform(as(USER, get(base + "/shred-reports"))).andExpect(jsonPath("$[*].name").value(contains("Other")));
        mvc.perform(as(USER, get(report))).andExpect(status().isNotFound());
        mvc.perform(as(USER, get(report + "/lock"))).andExpect(status().isNotFound());
    }

    /**
     * Fetches the file of a finished export job from the url in its metaInfo, after checking the
     * job is COMPLETE.
     */
    private byte[] download(JsonNode job) throws Exception {
        assertThat(job.get("status").asText()).isEqualTo("COMPLETE");
        return mvc.perform(as(USER, get(job.at("/metaInfo/url").asText()).header("User-Agent", "curl"))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void shredsProposalAndMiscAnalysisDocuments() throws Exception {
        // A proposal needs an opportunity of the same workspace. The same document text and
        // dictionary give the same four hits as under an opportunity.
        int proposal = dsl.fetchOne("insert into proposal (workspace_id, opportunity_id, title, proposal_type) values (?, ?, 'Bid', 'SIMPLE') "
                + "returning id", workspaceId, opportunity()).get(0, Integer.class);
        String base = "/nextgen/shredding/proposal/" + proposal;
        int proposalReport = create(base, document("proposal_docs", "proposal_id", proposal), "Proposal shred", dictionaryId);
        mvc.perform(as(USER, get(base + "/shred-reports/" + proposalReport))).andExpect(jsonPath("$.totalHits").value(4));
        call(put(base + "/shred-reports/" + proposalReport + "/name"), "{\"name\":\"Renamed\"}").andExpect(jsonPath("$.name").value("Renamed"));

        int misc = dsl.fetchOne("insert into misc_analysis (workspace_id, name) values (?, 'Research') returning id", workspaceId)
                .get(0, Integer.class);
        base = "/nextgen/shredding/misc-analysis/" + misc;
        int miscReport = create(base, document("misc_analysis_docs", "misc_analysis_id", misc), "Misc shred", dictionaryId);
        call(put(base + "/shred-reports/" + miscReport + "/name"), "{\"name\":\"Misc final\"}").andExpect(jsonPath("$.name").value("Misc final"));
        mvc.perform(as(USER, get(base + "/shred-reports"))).andExpect(jsonPath("$[*].totalHits").value(contains(4)));
        // An unknown misc analysis id gives an empty list rather than 404.
        mvc.perform(as(USER, get("/nextgen/shredding/misc-analysis/{id}/shred-reports", misc + 1000))).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void listsTheWorkspacesDictionaries() throws Exception {
        // Tests is made the workspace default through workspace_properties, and Bid terms is put
        // in use by a report. The Elsewhere dictionary belongs to another workspace id and must
        // not be listed.
        int tests = dictionary("Tests", "tested:Quality");
        dsl.execute("insert into workspace_properties (workspace_id, name, value) values (?, 'DEFAULT_DICTIONARY', ?)", workspaceId, "" + tests);
        dsl.execute("insert into shredding_report (name, dictionary_id) values ('Used', ?)", dictionaryId);
        dsl.execute("insert into dictionary (workspace_id, name) values (?, 'Elsewhere')", workspaceId + 1000);

        mvc.perform(as(USER, get("/dictionary/list"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].name").value(contains("Bid terms", "Tests")))
                .andExpect(jsonPath("$[*].inUse").value(contains(true, false)))
                .andExpect(jsonPath("$[*].defaultDictionary").value(contains(false, true)));
    }
}
