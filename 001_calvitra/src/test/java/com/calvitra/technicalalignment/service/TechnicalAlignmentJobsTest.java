/*
 * Integration tests of technical-alignment analysis on the started program's beans. They cover
 * starting and reading analyses over HTTP, running them as Quartz jobs, recovering stuck analyses,
 * scoring stored hits, the prompt-test routes behind a feature flag, and layered repair of
 * malformed JSON. Fixtures are written with raw SQL through small helpers for documents, analyses,
 * status rows, terms and hits. Jobs run asynchronously, so `awaitEndOf` polls the status table
 * until the analysis leaves IN_PROGRESS. The SSE service is a Mockito spy: events still go out,
 * and the broadcasts can be verified. Users made by `analyst` get fresh workspaces, while the
 * other helpers write into workspace 1.
 */
package com.calvitra.technicalalignment.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.calvitra.LlmStandIn;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.ContractScoreDto;
import com.calvitra.technicalalignment.dto.ContractHitCountDto;
import com.calvitra.technicalalignment.exception.LlmResponseParsingException;
import com.calvitra.technicalalignment.job.TaAnalysisJobScheduler;
import com.calvitra.technicalalignment.job.TaAnalysisRecoveryService;
import com.calvitra.technicalalignment.model.ContractDocumentData;
import com.calvitra.technicalalignment.model.HitData;
import com.calvitra.technicalalignment.model.ParagraphHitData;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.service.JsonRepairService.JsonRepairOutcome;
import com.calvitra.technicalalignment.service.JsonRepairService.JsonType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The technical-alignment jobs on the started program's beans, the analysis LLM on the stand-in.
 * The scheduler has a name of its own, so no other test context's scheduler runs these jobs; a
 * small pool keeps this extra context's share of the database's connections low.
 */
@SpringBootTest(properties = {"spring.quartz.scheduler-name=ta-jobs-test", "spring.datasource.hikari.maximum-pool-size=5"})
@AutoConfigureMockMvc
class TechnicalAlignmentJobsTest extends LlmStandIn {

    // Workspace used by the `opportunity` and `analysis` helpers and by the in-progress lookup in
    // the recovery test.
    private static final int WORKSPACE = 1;

    private static final String PROMPT_TEST = "/api/technical-alignment/prompt-test";

    @Autowired
    private DSLContext dsl;

    @Autowired
    private TaAnalysisJobScheduler jobScheduler;

    @Autowired
    private TaAnalysisRecoveryService recoveryService;

    @Autowired
    private TechnicalAlignmentAnalysisStatusRepository statusRepository;

    @Autowired
    private ScoringService scoringService;

    @Autowired
    private JsonRepairService jsonRepairService;

    // A spy wraps the real bean, so streaming still works and each `broadcastToFlow` call is also
    // recorded.
    @MockitoSpyBean
    private EnhancedSseService sseService;

    @Autowired
    private MockMvc mvc;

    @Test
    void anAnalysisStartedOverHttpRunsAndItsStoredScoreShowsInBestFit() throws Exception {
        String analyst = analyst("ta-analyst");
        // Creating the opportunity over HTTP puts it in the analyst's own workspace, which best
        // fit reads later.
        int opportunity = call(post("/nextgen/opportunity/manual").content("{\"title\":\"Cloud hosting\"}"), analyst).get("id").asInt();
        document("opportunity_docs", "opportunity_id", opportunity, "RFP.docx", "The contractor shall provide Cloud Hosting Services on AWS GovCloud.");
        document("opportunity_docs", "opportunity_id", opportunity, "SOW.docx", "The vendor shall deliver Managed Network Services.");
        // The contract is placed in the analyst's default workspace by selecting that workspace
        // from the users table.
        int contract = (Integer) dsl.fetchValue("insert into contract (workspace_id, name) select default_workspace, 'Past work'"
                + " from users where user_name = ? returning id", analyst);
        int contractDocument = document("contract_docs", "contract_id", contract, "Past.docx", "We ran Cloud Hosting Services on AWS GovCloud.");
        String path = "/api/technical-alignment/owner/opportunity/" + opportunity;

        // The body names the contract together with the one document of it to compare against.
        JsonNode started = call(post(path).content("{\"contracts\":[{\"id\":" + contract + ",\"documents\":[{\"documentId\":"
                + contractDocument + "}]}]}"), analyst);
        // The start answers at once with IN_PROGRESS. Completion is then awaited by polling the
        // status table.
        assertThat(started.get("status").asText()).isEqualTo("IN_PROGRESS");
        assertThat(awaitEndOf(started.get("analysisId").asInt()).get("processing_status")).isEqualTo("COMPLETED");

        JsonNode analysis = call(get(path), analyst);
        // The two documents are the opportunity's RFP and SOW.
        assertThat(analysis.get("documents")).hasSize(2);
        // The term that appears both in the RFP and in the past contract's document must have one
        // hit detail and score 100% for that contract.
        assertThat(analysis.get("terms")).anySatisfy(term -> {
            assertThat(term.get("term").asText()).isEqualTo("AWS GovCloud");
            assertThat(term.get("hitDetails")).hasSize(1);
            assertThat(term.at("/contracts/0/scorePercent").asText()).isEqualTo("100%");
        });
        // Contract scores are keyed by the contract document's id, as a string.
        assertThat(analysis.at("/contractScores/0/id").asText()).isEqualTo("" + contractDocument);
        double score = analysis.at("/contractScores/0/score").asDouble();
        // With a single contract, the per-contract average equals that contract's score.
        assertThat(score).isPositive().isEqualTo(analysis.at("/lastScore/scorePerContractsAverage").asDouble());
        // Best fit shows the score as a rounded percentage, so a score of 0.5 appears as 50.
        mvc.perform(get("/nextgen/entities/allBestFit").with(user(analyst).roles("USER")))
                .andExpect(jsonPath("$[0].technicalAlignmentScore").value((int) Math.round(score * 100)));
        // Reading the stream route after the job has finished must still return the completion
        // event.
        assertThat(mvc.perform(get(path + "/stream").with(user(analyst).roles("USER"))).andReturn().getResponse().getContentAsString())
                .contains("event:analysis_completed");
    }

    @Test
    void aStartIsRefusedWhileTheOwnersAnalysisRunsAndForAnUnknownOwnerOrContract() throws Exception {
        String analyst = analyst("ta-refused");
        // The misc analysis and its running analysis are placed in the analyst's workspace, so the
        // routes find them as that user.
        int misc = (Integer) dsl.fetchValue("insert into misc_analysis (workspace_id, name) select default_workspace, 'Notes'"
                + " from users where user_name = ? returning id", analyst);
        document("misc_analysis_docs", "misc_analysis_id", misc, "notes.docx", "Zero Trust Architecture.");
        int running = (Integer) dsl.fetchValue("insert into ta_analyses (workspace_id, owner_type, owner_id) select default_workspace,"
                + " 'MISC_ANALYSIS', ? from users where user_name = ? returning id", misc, analyst);
        // An IN_PROGRESS status with a job name and instance marks the owner as busy, so a new
        // start answers 409.
        status(running, "now()", "'running-job'", "'node-a'");
        String path = "/api/technical-alignment/owner/misc-analysis/" + misc;

        assertThat(start(path, "{}", analyst)).isEqualTo(409);
        // Once the running analysis is gone, the remaining refusals come from unknown ids.
        dsl.execute("delete from ta_analyses where id = ?", running);
        assertThat(start(path, "{\"contracts\":[{\"id\":999999}]}", analyst)).isEqualTo(404);
        assertThat(start("/api/technical-alignment/owner/opportunity/999999", "{}", analyst)).isEqualTo(404);
        // The id belongs to a misc analysis, not a proposal, so the owner type in the path is part
        // of the lookup.
        assertThat(start("/api/technical-alignment/owner/proposal/" + misc, "{}", analyst)).isEqualTo(404);
        // No analysis exists for the owner any more, so reading it is 404 as well.
        assertThat(mvc.perform(get(path).with(user(analyst).roles("USER"))).andReturn().getResponse().getStatus()).isEqualTo(404);
    }

    @Test
    void anOpportunityAnalysisRunsOnQuartzFromTermsToContractHits() throws Exception {
        int opportunity = opportunity("Cloud migration");
        // Both paragraphs mention "Cloud Hosting Services", which later yields frequency 2 and two
        // hit details.
        document("opportunity_docs", "opportunity_id", opportunity, "RFP.docx",
                "The contractor shall provide Cloud Hosting Services on AWS GovCloud.",
                "All Cloud Hosting Services data shall be stored in a PostgreSQL Database.");
        // The document is linked to contract id 500 with no contract row. The analysis works from
        // the contract list it is given.
        int contractDocument = document("contract_docs", "contract_id", 500, "Past performance.docx",
                "We ran AWS GovCloud and Cloud Hosting Services for two agencies.");
        int analysis = analysis(TaOwnerType.OPPORTUNITY, opportunity,
                "[{\"id\":500,\"documents\":[{\"documentId\":" + contractDocument + "}]}]");

        // Schedules the job directly, without going through HTTP.
        jobScheduler.scheduleAnalysis(analysis);

        Record status = awaitEndOf(analysis);
        assertThat(status.get("processing_status")).isEqualTo("COMPLETED");
        // The status row records the Quartz job name, which is "ta-analysis-" followed by the
        // analysis id.
        assertThat(status.get("quartz_job_name")).isEqualTo("ta-analysis-" + analysis);
        Record term = dsl.fetchOne("select * from ta_extracted_terms where ta_analyses_id = ? and term = 'Cloud Hosting Services'", analysis);
        assertThat(term.get("frequency_count", Integer.class)).isEqualTo(2);
        assertThat(term.get("synonyms").toString()).contains("\"synonym\"");
        // Bi-words are adjacent word pairs in lower case, so "Cloud Hosting Services" gives "cloud
        // hosting" and "hosting services".
        assertThat(term.get("bi_words").toString()).contains("cloud hosting", "hosting services");
        assertThat(dsl.fetchCount(dsl.selectFrom("ta_extracted_terms").where("ta_analyses_id = ? and noun_phrases <> '[]'", analysis)))
                .isPositive();
        assertThat(dsl.fetchValue("select jsonb_array_length(hit_details) from ta_extracted_terms where id = ?", term.get("id")))
                .isEqualTo(2);
        assertThat(dsl.fetchCount(dsl.selectFrom("ta_contract_hits").where("ta_extracted_terms_id = ? and contract_id = 500",
                term.get("id")))).isPositive();
        ArgumentCaptor<String> events = ArgumentCaptor.forClass(String.class);
        // Every event name broadcast on the analysis's flow is captured. `containsSubsequence`
        // checks their order but allows other events between them.
        verify(sseService, atLeastOnce()).broadcastToFlow(eq("ta-analysis-" + analysis), events.capture(), any());
        assertThat(events.getAllValues()).containsSubsequence("terms_extraction_started", "document_extraction_completed",
                "synonyms_generation_completed", "opportunity_hits_complete", "contract_processing_completed", "analysis_completed");
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAnalysisFindingNoTermFailsWithItsCode() throws Exception {
        int misc = (Integer) dsl.fetchValue("insert into misc_analysis (workspace_id, name) values (?, 'Notes') returning id", WORKSPACE);
        // The text is all lower case, and from it the analysis is expected to find no term.
        document("misc_analysis_docs", "misc_analysis_id", misc, "notes.docx", "nothing here but plain lower case words.");
        int analysis = analysis(TaOwnerType.MISC_ANALYSIS, misc, null);

        jobScheduler.scheduleAnalysis(analysis);

        Record status = awaitEndOf(analysis);
        assertThat(status.get("processing_status")).isEqualTo("FAILED");
        assertThat(status.get("error_message")).isEqualTo("Analysis produced zero terms from all documents");
        ArgumentCaptor<Object> data = ArgumentCaptor.forClass(Object.class);
        // The failure event carries a map whose errorCode identifies the zero-terms case.
        verify(sseService).broadcastToFlow(eq("ta-analysis-" + analysis), eq("analysis_failed"), data.capture());
        assertThat((Map<String, String>) data.getValue()).containsEntry("errorCode", "TA011");
    }

    @Test
    void stuckAnalysesAreMarkedFailedAndTheRunningOneIsFound() {
        // Recently started and named after a Quartz job, but with no fired trigger for that job,
        // this one counts as orphaned.
        int orphaned = status(analysis(TaOwnerType.OPPORTUNITY, 9001, null), "now()", "'orphan-job'", "'node-a'");
        // Started seven hours ago, this one is past the six-hour limit named in the expected
        // message.
        int timedOut = status(analysis(TaOwnerType.OPPORTUNITY, 9002, null), "now() - interval '7 hours'", "null", "'node-a'");
        // With no job name and no instance, this one is treated as started before Quartz
        // processing.
        int preQuartz = status(analysis(TaOwnerType.OPPORTUNITY, 9003, null), "now()", "null", "null");
        int runningAnalysis = analysis(TaOwnerType.OPPORTUNITY, 9004, null);
        int running = status(runningAnalysis, "now()", "'running-job'", "'node-a'");
        // The fired-trigger row, in state EXECUTING, carries the same job name and instance as the
        // running status. This is the one status that must stay IN_PROGRESS.
        dsl.execute("insert into quartz.qrtz_fired_triggers (sched_name, entry_id, trigger_name, trigger_group, instance_name,"
                + " fired_time, sched_time, priority, state, job_name, job_group) values ('other', 'e1', 'running-job',"
                + " 'technical-alignment', 'node-a', 0, 0, 5, 'EXECUTING', 'running-job', 'technical-alignment')");

        // Three of the four statuses are marked failed, and the return value counts them.
        assertThat(recoveryService.recoverAnalyses()).isEqualTo(3);

        // `coalesce` shows the error message where one was set, and the processing status
        // otherwise.
        Map<Integer, String> messages = dsl.fetch("select id, coalesce(error_message, processing_status) from ta_analysis_status")
                .stream().collect(Collectors.toMap(r -> r.get(0, Integer.class), r -> r.get(1, String.class)));
        assertThat(messages).containsEntry(orphaned, "Analysis interrupted: its Quartz job is no longer running")
                .containsEntry(timedOut, "Analysis timed out after 6 hours")
                .containsEntry(preQuartz, "Analysis started before Quartz processing and did not finish")
                .containsEntry(running, "IN_PROGRESS");
        // The lookup must return the analysis whose job is still executing.
        assertThat(statusRepository.findAnalysisInProgressForOwner(TaOwnerType.OPPORTUNITY, 9004, WORKSPACE))
                .hasValueSatisfying(a -> assertThat(a.getId()).isEqualTo(runningAnalysis));
    }

    @Test
    void scoresComeFromTheStoredContractHits() {
        int analysis = analysis(TaOwnerType.OPPORTUNITY, 9100, null);
        // Three terms in three categories with frequencies 4, 2 and 1. Zero Trust gets no hits, so
        // Security scores 0.
        int cloud = term(analysis, "Cloud Hosting", "Cloud", 4);
        int database = term(analysis, "PostgreSQL", "Database", 2);
        term(analysis, "Zero Trust", "Security", 1);
        int doc11 = document("contract_docs", "contract_id", 600, "a.docx", "p1", "p2");
        int doc12 = document("contract_docs", "contract_id", 600, "b.docx", "p3");
        int doc13 = document("contract_docs", "contract_id", 600, "c.docx", "p4");
        // Cloud Hosting gets 2 + 1 = 3 hits in a.docx and 8 in b.docx. PostgreSQL gets 2 in
        // a.docx, and c.docx gets none.
        hits(analysis, cloud, doc11, 0, 2);
        hits(analysis, cloud, doc11, 1, 1);
        hits(analysis, database, doc11, 0, 2);
        hits(analysis, cloud, doc12, 0, 8);

        // Sums hits per term and document, producing the HitData rows the scoring service takes.
        List<HitData> stored = dsl.fetch("""
                select t.term, t.category, t.frequency_count, sum(h.hits)::int, h.nextgen_document_id
                from ta_contract_hits h join ta_extracted_terms t on t.id = h.ta_extracted_terms_id
                where h.ta_analyses_id = ? group by 1, 2, 3, 5""", analysis)
                .map(r -> new HitData(r.get(0, String.class), r.get(1, String.class), r.get(2, Integer.class),
                        r.get(3, Integer.class), r.get(4, Integer.class)));
        Map<Integer, List<HitData>> byDocument = stored.stream().collect(Collectors.groupingBy(HitData::getContractDocumentId));

        // For a.docx, Cloud scores 3/4 = 0.75, Database 2/2 = 1.0 and Security 0. The mean over
        // the three categories is 1.75 / 3.
        assertThat(scoringService.calculateDocumentTotalScore(byDocument.get(doc11), Set.of("Cloud", "Database", "Security")))
                .isEqualTo((0.75 + 1.0) / 3);
        // SD-WAN has 3 hits against a frequency of 1, yet Network still scores 1.0, so hits above
        // the frequency give no more than full marks.
        assertThat(scoringService.calculateDocumentTotalScore(List.of(new HitData("VPN", "Network", 2, 2, doc12),
                new HitData("SD-WAN", "Network", 1, 3, doc12)), Set.of("Network"))).isEqualTo(1.0);
        // For category Cloud with frequency 4: a.docx has 3 hits, which gives 75%; b.docx has 8,
        // which is capped at 100%; c.docx has no hits and appears with 0% and count 0.
        assertThat(scoringService.buildContractScoresForCategory("Cloud", byDocument, 1,
                List.of(new ContractDocumentData(doc11), new ContractDocumentData(doc12), new ContractDocumentData(doc13))))
                .extracting(ContractScoreDto::getId, ContractScoreDto::getScorePercent, ContractScoreDto::getCount)
                .containsExactlyInAnyOrder(tuple("" + doc11, "75%", 3),
                        tuple("" + doc12, "100%", 8), tuple("" + doc13, "0%", 0));
        // The per-term scores for Cloud Hosting with frequency 4 are 3/4 = 75% and 8/4, capped at
        // 100%.
        assertThat(scoringService.buildContractHitsForTerm(stored.stream().filter(h -> h.getTerm().equals("Cloud Hosting")).toList(), 4))
                .extracting(ContractHitCountDto::getScorePercent).containsExactlyInAnyOrder("75%", "100%");
        // One row per stored hit row, not per hit count, so Cloud Hosting contributes 3 rows and
        // PostgreSQL 1.
        List<ParagraphHitData> paragraphHits = dsl.fetch("select h.ta_extracted_terms_id::text, t.frequency_count from ta_contract_hits h"
                        + " join ta_extracted_terms t on t.id = h.ta_extracted_terms_id where h.ta_analyses_id = ?", analysis)
                .map(r -> new ParagraphHitData(r.get(0, String.class), r.get(1, Integer.class)));
        // Term scores count those rows against the frequency: 3/4 = 0.75 for Cloud Hosting and 1/2
        // = 0.5 for PostgreSQL. The summed hits, 11 and 2, would give other values.
        assertThat(scoringService.calculateTermScores(paragraphHits)).containsEntry("" + cloud, 0.75).containsEntry("" + database, 0.5);
    }

    @Test
    void thePromptTestRoutesAreRefusedWhileTheFlagIsOff() throws Exception {
        // With the flag row removed, the prompt-test routes are expected to be off.
        dsl.execute("delete from feature_flags where name = 'prompt-experimentation'");
        String as = analyst("prompt-refused");
        assertThat(mvc.perform(get(PROMPT_TEST + "/prompts/current").with(user(as).roles("USER"))).andReturn().getResponse().getStatus())
                .isEqualTo(403);
        for (String route : List.of("", "/csv", "/stream")) {
            assertThat(start(PROMPT_TEST + route, "{}", as)).isEqualTo(403);
        }
    }

    @Test
    void customPromptsAreTriedOverAnOpportunitysDocumentsPlainAndStreamed() throws Exception {
        String tester = analyst("prompt-tester");
        int opportunity = call(post("/nextgen/opportunity/manual").content("{\"title\":\"Prompt trial\"}"), tester).get("id").asInt();
        document("opportunity_docs", "opportunity_id", opportunity, "SOW.docx",
                "The vendor shall deliver Managed Network Services with Zero Trust Architecture.");
        document("opportunity_docs", "opportunity_id", opportunity, "RFP.docx", "The contractor shall provide AWS GovCloud hosting.");
        // ON CONFLICT DO NOTHING keeps this insert from failing if the flag row already exists.
        // The finally block removes the row again so other tests see the flag off.
        dsl.execute("insert into feature_flags values ('prompt-experimentation', true) on conflict do nothing");
        try {
            JsonNode prompts = call(get(PROMPT_TEST + "/prompts/current"), tester);
            // The current prompts are sent back unchanged, together with batch sizes of 10 and two
            // synonyms per term.
            ObjectNode request = new ObjectMapper().createObjectNode().put("opportunityId", opportunity).put("paragraphBatchSize", 10)
                    .put("synonymBatchSize", 10).put("synonymCount", 2).put("extractionPrompt", prompts.get("extractionPrompt").asText())
                    .put("synonymPrompt", prompts.get("synonymPrompt").asText());

            // Each document has a single paragraph, and two batches are expected. The RFP's term
            // is expected in batch 2.
            String result = mvc.perform(post(PROMPT_TEST).with(user(tester).roles("USER")).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content(request.toString()))
                    .andExpect(jsonPath("$.opportunityName").value("Prompt trial"))
                    .andExpect(jsonPath("$.metrics.totalBatchesProcessed").value(2))
                    .andExpect(jsonPath("$.documentsSummary.termsPerDocument['SOW.docx']").value(greaterThan(0)))
                    .andExpect(jsonPath("$.extractedTerms[?(@.term == 'Managed Network Services')].synonyms[0]").value("MNS"))
                    .andExpect(jsonPath("$.extractedTerms[?(@.term == 'AWS GovCloud')].batchNumber").value(2))
                    .andReturn().getResponse().getContentAsString();
            // This changed extraction prompt is expected to yield no terms, while both paragraphs
            // are still counted.
            mvc.perform(post(PROMPT_TEST).with(user(tester).roles("USER")).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content(request.deepCopy().put("extractionPrompt", "Terms of <documentText").toString()))
                    .andExpect(jsonPath("$.extractedTerms").isEmpty())
                    .andExpect(jsonPath("$.documentsSummary.totalParagraphs").value(2));
            // The CSV route takes the first result's JSON as its body and returns it as an
            // attachment named after the opportunity.
            mvc.perform(post(PROMPT_TEST + "/csv").with(user(tester).roles("USER")).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content(result))
                    .andExpect(header().string("Content-Disposition", "attachment; filename=\"prompt-test-" + opportunity + ".csv\""))
                    .andExpect(content().string(startsWith("Term,Category,Synonyms,Source Document\n")))
                    .andExpect(content().string(containsString("Managed Network Services,")));

            // The SSE client connects first under the flow id that the stream request then passes
            // as connectionId, so the events have a receiver.
            MvcResult client = mvc.perform(get("/api/proposal-outlines/dev-test/stream/connect").param("flowId", "prompt-test-1")
                    .with(user(tester).roles("USER"))).andExpect(request().asyncStarted()).andReturn();
            assertThat(start(PROMPT_TEST + "/stream", request.put("connectionId", "prompt-test-1").toString(), tester)).isEqualTo(202);
            // Polls up to 200 × 100 ms, about 20 s. The pattern waits for test_complete followed
            // by its data line and a blank line, so the whole event has arrived.
            for (int i = 0; i < 200 && !client.getResponse().getContentAsString().matches("(?s).*event:test_complete\n.*\n\n.*"); i++) {
                Thread.sleep(100);
            }
            assertThat(client.getResponse().getContentAsString()).contains("event:test_started", "event:progress",
                    "\"stage\":\"synonyms\"", "event:test_complete", "\"term\":\"Managed Network Services\"");
        } finally {
            dsl.execute("delete from feature_flags where name = 'prompt-experimentation'");
        }
    }

    @Test
    void malformedLlmJsonIsRepairedLayerByLayer() {
        // Valid input passes unchanged. Single quotes and trailing commas are repaired without
        // calling the LLM.
        assertThat(repair("[{\"a\":1}]", JsonType.ARRAY).getOutcome()).isEqualTo(JsonRepairOutcome.VALID_NO_REPAIR);
        JsonRepairService.RepairResult programmatic = repair("{'a':'x','b':[1,2,],}", JsonType.OBJECT);
        assertThat(programmatic.getOutcome()).isEqualTo(JsonRepairOutcome.REPAIRED_PROGRAMMATIC);
        assertThat(programmatic.getJson()).isEqualTo("{\"a\":\"x\",\"b\":[1,2]}");
        // A string cut off mid-value is closed, and so is the object and array around it.
        assertThat(repair("[{\"a\":\"x", JsonType.ARRAY).getJson()).isEqualTo("[{\"a\":\"x\"}]");
        // The Java literal is ["C:\\", with an escaped backslash and a trailing comma. The
        // expected outcome is REPAIRED_LLM, giving ["C:\\"].
        JsonRepairService.RepairResult byLlm = repair("[\"C:\\\\\",", JsonType.ARRAY);
        assertThat(byLlm.getOutcome()).isEqualTo(JsonRepairOutcome.REPAIRED_LLM);
        assertThat(byLlm.getJson()).isEqualTo("[\"C:\\\\\"]");
        // An element cut off at the end is dropped, and the complete elements before it are kept.
        // The same holds for a truncated member of an object.
        JsonRepairService.RepairResult partial = repair("[{\"a\":1},{\"b\":2},{\"c\"", JsonType.ARRAY);
        assertThat(partial.getOutcome()).isEqualTo(JsonRepairOutcome.RECOVERED_PARTIAL);
        assertThat(partial.getJson()).isEqualTo("[{\"a\":1},{\"b\":2}]");
        assertThat(repair("{\"a\":1,\"b\":{\"c\"", JsonType.OBJECT).getJson()).isEqualTo("{\"a\":1}");
        // Text containing no JSON at all ends in LlmResponseParsingException.
        assertThatThrownBy(() -> jsonRepairService.validateAndRepairOrThrow("no json here", "no json here", "test", JsonType.ARRAY))
                .isInstanceOf(LlmResponseParsingException.class);
    }

    /** A user whose default workspace is new, so best fit lists only its opportunities. */
    private String analyst(String name) {
        // The name is returned so callers can use it both as the user name and as the MockMvc
        // principal.
        int workspace = (Integer) dsl.fetchValue("insert into workspaces (name) values (?) returning id", name);
        dsl.execute("insert into users (user_name, default_workspace) values (?, ?)"
                + " on conflict (user_name) do update set default_workspace = excluded.default_workspace", name, workspace);
        return name;
    }

    // Returns only the status code. Every call is a JSON POST with CSRF, made as the given user.
    private int start(String path, String body, String as) throws Exception {
        return mvc.perform(post(path).with(user(as).roles("USER")).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getStatus();
    }

    // Parses the body whatever the status is. The JSON content type is set on GET requests too.
    private JsonNode call(MockHttpServletRequestBuilder request, String as) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.with(user(as).roles("USER")).with(csrf()).contentType(MediaType.APPLICATION_JSON))
                .andReturn().getResponse().getContentAsString());
    }

    private JsonRepairService.RepairResult repair(String json, JsonType type) {
        // The same text is passed as both of the first two arguments.
        return jsonRepairService.validateAndRepair(json, json, "test", type);
    }

    // Polls up to 300 times, 100 ms apart, for about 30 s. A missing status row means the job has
    // not yet written one, so polling continues.
    private Record awaitEndOf(int analysis) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Record status = dsl.fetchOne("select * from ta_analysis_status where ta_analyses_id = ?", analysis);
            if (status != null && !"IN_PROGRESS".equals(status.get("processing_status"))) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Analysis " + analysis + " did not end");
    }

    private int opportunity(String title) {
        return (Integer) dsl.fetchValue("insert into opportunity (workspace_id, title) values (?, ?) returning id", WORKSPACE, title);
    }

    /** A nextgen document with one paragraph per text, linked to its owner through the link table. */
    private int document(String linkTable, String ownerColumn, int owner, String name, String... paragraphs) {
        int document = (Integer) dsl.fetchValue("insert into nextgen_document (name) values (?) returning id", name);
        // The table and column names are joined into the SQL text, so callers pass fixed
        // identifiers only.
        dsl.execute("insert into " + linkTable + " (" + ownerColumn + ", nextgen_document_id) values (?, ?)", owner, document);
        for (int i = 0; i < paragraphs.length; i++) {
            // Each paragraph's text goes into the stats JSON under "text". The index column is
            // quoted because "index" is an SQL keyword.
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, jsonb_build_object('text', ?::text))",
                    document, i, paragraphs[i]);
        }
        return document;
    }

    // The contracts JSON may be null. The owner type is sent as its literal and cast to the
    // database enum.
    private int analysis(TaOwnerType ownerType, int owner, String contracts) {
        return (Integer) dsl.fetchValue("insert into ta_analyses (workspace_id, owner_type, owner_id, contracts)"
                + " values (?, ?::ta_owner_type, ?, ?::jsonb) returning id", WORKSPACE, ownerType.getLiteral(), owner, contracts);
    }

    // The start time, job name and instance are spliced into the SQL as expressions. Callers pass
    // quoted literals, "now()" or "null". Returns the status row's id.
    private int status(int analysis, String startedAt, String jobName, String instance) {
        return (Integer) dsl.fetchValue("insert into ta_analysis_status (ta_analyses_id, processing_status, started_at, quartz_job_name,"
                + " quartz_job_group, quartz_instance_name) values (?, 'IN_PROGRESS', " + startedAt + ", " + jobName
                + ", 'technical-alignment', " + instance + ") returning id", analysis);
    }

    private int term(int analysis, String term, String category, int frequency) {
        return (Integer) dsl.fetchValue("insert into ta_extracted_terms (ta_analyses_id, term, category, frequency_count)"
                + " values (?, ?, ?, ?) returning id", analysis, term, category, frequency);
    }

    // Inserts one hit row for the document's paragraph at the given index, always under contract
    // 600. If no paragraph has that index, nothing is inserted.
    private void hits(int analysis, int term, int document, int paragraphIndex, int hits) {
        dsl.execute("insert into ta_contract_hits (ta_analyses_id, ta_extracted_terms_id, contract_id, nextgen_document_id,"
                + " nextgen_document_paragraph_id, hits) select ?, ?, 600, ?, id, ? from nextgen_document_paragraph"
                + " where nextgen_document_id = ? and \"index\" = ?", analysis, term, document, hits, document, paragraphIndex);
    }
}
