package com.calvitra.nextgen.shredding;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest.ParagraphUpdate;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.TermInstances;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisShreddingService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingService;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.report.ReportType;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Shredding reports of documents of an opportunity, a proposal and a misc analysis, through the services' beans. */
@SpringBootTest
class ShreddingJobsTest {

    private static final String USER = "shred-user";
    private static final String OTHER = "shred-other";

    @Autowired private DSLContext dsl;
    @Autowired private ContextManagerService contextManagerService;
    @Autowired private ServletContext servletContext;
    @Autowired private OpportunityShreddingService opportunities;
    @Autowired private ProposalShreddingService proposals;
    @Autowired private MiscAnalysisShreddingService miscAnalyses;

    private int workspaceId;
    private int dictionaryId;

    @BeforeEach
    void workspace() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('shredding') returning id").get(0, Integer.class);
        for (String user : List.of(USER, OTHER)) {
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", user, workspaceId);
        }
        dictionaryId = dictionary("Bid terms", "radar:Equipment", "shall:Obligation", "payment:Finance");
        contextManagerService.initContext(USER);
    }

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
        int doc = dsl.fetchOne("insert into nextgen_document (name, content, word_count) values ('sow.docx', ?, 15) returning id",
                "word content".getBytes(StandardCharsets.UTF_8)).get(0, Integer.class);
        String[] texts = {"The contractor shall deliver the radar. The radar must be tested.", "Payment terms apply."};
        for (int i = 0; i < texts.length; i++) {
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, ?::jsonb)", doc, i,
                    "{\"index\":" + i + ",\"text\":\"" + texts[i] + "\",\"sectionNumber\":\"" + (i + 1) + "\"}");
        }
        dsl.execute("insert into " + docsTable + " (" + column + ", nextgen_document_id) values (?, ?)", entityId, doc);
        return doc;
    }

    private int opportunity() {
        return dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Radar') returning id", workspaceId).get(0, Integer.class);
    }

    private MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.addHeader("User-Agent", "JUnit");
        return request;
    }

    private AsyncJob await(long jobId) throws InterruptedException {
        AsyncJobStore store = (AsyncJobStore) servletContext.getAttribute("asyncJobStore");
        for (int i = 0; i < 200; i++) {
            AsyncJob job = store.getJob(jobId, USER);
            if (job.getStatus() == AsyncJob.JobStatus.COMPLETE || job.getStatus() == AsyncJob.JobStatus.ERROR) {
                return job;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("job did not finish");
    }

    private int create(ShreddingService service, int entityId, int doc, String name) throws InterruptedException {
        AsyncJob job = await(service.createShredReport(request(), workspaceId, USER, entityId, doc, dictionaryId, name,
                IntercomEvents.SIMPLESHRED, 130).getJobId());
        assertThat(job.getStatus()).isEqualTo(AsyncJob.JobStatus.COMPLETE);
        return Integer.parseInt(job.getMetaInfo().get("reportId"));
    }

    @Test
    void createsAndReadsAReport() throws Exception {
        int opp = opportunity();
        int doc = document("opportunity_docs", "opportunity_id", opp);
        int report = create(opportunities, opp, doc, "Radar shred");

        ShredReport read = opportunities.getShredReport(workspaceId, opp, report);
        assertThat(read.getTotalHits()).isEqualTo(4);
        assertThat(read.getIsLockedByAnotherUser()).isFalse();
        assertThat(read.getCriticalitySummary().getCounts()).containsEntry("UNMARKED", 2);
        assertThat(opportunities.getShredReports(workspaceId, opp)).extracting(ShredReport::getName).containsExactly("Radar shred");
        assertThat(opportunities.getShredDocumentCategories(report, workspaceId, opp, true, new Categories(List.of("Equipment"))).get(0))
                .satisfies(r -> {
                    assertThat(r.getOccurrences()).isEqualTo(2);
                    assertThat(r.getTerms()).containsOnlyKeys("radar");
                });
        assertThat(opportunities.getSections(workspaceId, USER, opp, report)).extracting(ShreddingTermInstancesResponse::getHits)
                .containsExactly(3, 1);
        List<ShreddingTermInstancesResponse> sentences = opportunities.getTermInstances(workspaceId, USER, opp, report,
                new TermInstances(false, List.of(1)));
        assertThat(sentences).extracting(ShreddingTermInstancesResponse::getTerms)
                .containsExactly(List.of("radar", "shall"), List.of("radar"));
        assertThat(opportunities.getShredReportWithTermInstances(workspaceId, USER, opp, report, new TermInstances(true, null))
                .getParagraphTermInstances()).extracting(ShreddingTermInstancesResponse::getHits).containsExactly(3, 1);

        // Another dictionary gives other hits; a report of a missing dictionary fails its job.
        opportunities.changeDictionary(workspaceId, opp, report, dictionary("Tests", "tested:Quality"));
        assertThat(opportunities.getShredReport(workspaceId, opp, report).getTotalHits()).isEqualTo(1);
        dsl.execute("insert into dictionary_term (dictionary_id, term, category) values (?, 'terms', 'Finance')", dictionaryId);
        opportunities.changeDictionary(workspaceId, opp, report, dictionaryId);
        opportunities.refreshStats(workspaceId, opp, report);
        assertThat(opportunities.getShredReport(workspaceId, opp, report).getTotalHits()).isEqualTo(5);
        AsyncJob failed = await(opportunities.createShredReport(request(), workspaceId, USER, opp, doc, -1, "No dictionary",
                IntercomEvents.SIMPLESHRED, 130).getJobId());
        assertThat(failed.getMetaInfo()).containsEntry("errorCode", "DICTIONARY_NOT_FOUND");
    }

    @Test
    void reviewsLocksRenamesExportsAndDeletesAReport() throws Exception {
        int opp = opportunity();
        int doc = document("opportunity_docs", "opportunity_id", opp);
        int report = create(opportunities, opp, doc, "Review");
        List<ShreddingTermInstancesResponse> paragraphs = opportunities.getTermInstances(workspaceId, USER, opp, report,
                new TermInstances(true, null));

        opportunities.lockReport(report, opp, true);
        contextManagerService.initContext(OTHER);
        assertThatThrownBy(() -> opportunities.lockReport(report, opp, true)).isInstanceOf(LockedException.class);
        assertThat(opportunities.getShredReport(workspaceId, opp, report).getIsLockedByAnotherUser()).isTrue();
        contextManagerService.initContext(USER);
        opportunities.saveReview(opp, report, workspaceId, ReportStatus.IN_PROGRESS, new ParagraphUpdateRequest(true, List.of(
                new ParagraphUpdate(paragraphs.get(0).getParagraphId(), null, AmendmentReportCriticality.HIGH, "Check the radar spec"))));
        ShredReport reviewed = opportunities.getShredReport(workspaceId, opp, report);
        assertThat(reviewed.getStatus()).isEqualTo("IN_PROGRESS");
        assertThat(reviewed.getLocked()).isFalse();
        assertThat(reviewed.getCriticalitySummary().getCounts()).containsEntry("HIGH", 1).containsEntry("UNMARKED", 1);

        // Switching to sentence view clears the paragraph review and counts the sentences.
        opportunities.saveReview(opp, report, workspaceId, ReportStatus.COMPLETE, new ParagraphUpdateRequest(false, List.of(
                new ParagraphUpdate(paragraphs.get(0).getParagraphId(), 1, AmendmentReportCriticality.LOW, "Test plan"))));
        assertThat(opportunities.getShredReport(workspaceId, opp, report).getCriticalitySummary().getCounts())
                .containsEntry("LOW", 1).containsEntry("UNMARKED", 2).doesNotContainKey("HIGH");
        assertThat(opportunities.getTermInstances(workspaceId, USER, opp, report, new TermInstances(false, null)))
                .extracting(ShreddingTermInstancesResponse::getCriticality).containsExactly("UNMARKED", "LOW", "UNMARKED");

        ShredOptionsRequest options = new ShredOptionsRequest(true, false, true, false, null, List.of("LOW"));
        AsyncJob excel = await(opportunities.exportToExcel(request(), workspaceId, opp, report, ReportType.EXCEL_CATEGORY_SHRED, options)
                .getJobId());
        assertThat(reportFile(excel).length()).isPositive();
        AsyncJob word = await(opportunities.exportAnnotatedDocument(request(), workspaceId, opp, report,
                new AnnotatedDocumentExportRequest("Annotated", options)).getJobId());
        assertThat(reportFile(word).getName()).endsWith(".docx");
        MockHttpServletResponse response = new MockHttpServletResponse();
        opportunities.streamShreddingDocumentById(workspaceId, opp, report, request(), response);
        assertThat(response.getContentAsString()).isEqualTo("word content");

        create(opportunities, opp, doc, "Other");
        assertThatThrownBy(() -> opportunities.renameOpportunityShredReport(workspaceId, opp, report, " Other ", USER))
                .isInstanceOf(ReportNameValidationException.class)
                .extracting(e -> ((ReportNameValidationException) e).getErrorCode())
                .isEqualTo(ReportNameValidationException.ErrorCode.DUPLICATE);
        assertThat(opportunities.renameOpportunityShredReport(workspaceId, opp, report, " Final ", USER).getName()).isEqualTo("Final");
        opportunities.deleteShredReport(report, opp);
        assertThat(opportunities.getShredReports(workspaceId, opp)).extracting(ShredReport::getName).containsExactly("Other");
    }

    private static File reportFile(AsyncJob job) {
        assertThat(job.getStatus()).isEqualTo(AsyncJob.JobStatus.COMPLETE);
        String url = job.getMetaInfo().get("url");
        String name = url.substring(url.indexOf("filename=") + 9, url.indexOf('&'));
        return new File(new File(System.getProperty("java.io.tmpdir"), "reports"), name);
    }

    @Test
    void shredsProposalAndMiscAnalysisDocuments() throws Exception {
        int proposal = dsl.fetchOne("insert into proposal (workspace_id, opportunity_id, title, proposal_type) values (?, ?, 'Bid', 'SIMPLE') "
                + "returning id", workspaceId, opportunity()).get(0, Integer.class);
        int proposalReport = create(proposals, proposal, document("proposal_docs", "proposal_id", proposal), "Proposal shred");
        assertThat(proposals.getShredReport(workspaceId, proposal, proposalReport).getTotalHits()).isEqualTo(4);
        assertThat(proposals.renameProposalShredReport(workspaceId, proposal, proposalReport, "Renamed", USER).getName()).isEqualTo("Renamed");

        int misc = dsl.fetchOne("insert into misc_analysis (workspace_id, name) values (?, 'Research') returning id", workspaceId)
                .get(0, Integer.class);
        int miscReport = create(miscAnalyses, misc, document("misc_analysis_docs", "misc_analysis_id", misc), "Misc shred");
        assertThat(miscAnalyses.renameMiscAnalysisShredReport(workspaceId, misc, miscReport, "Misc final", USER).getName())
                .isEqualTo("Misc final");
        assertThat(miscAnalyses.getShredReports(workspaceId, misc)).extracting(ShredReport::getTotalHits).containsExactly(4);
        assertThat(miscAnalyses.getShredReports(workspaceId + 1, misc)).isEmpty();
    }
}
