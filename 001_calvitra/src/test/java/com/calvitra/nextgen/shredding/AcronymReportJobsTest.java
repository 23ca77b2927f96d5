package com.calvitra.nextgen.shredding;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.service.acronym.AcronymReportLockService;
import com.calvitra.nextgen.service.acronym.AcronymReportService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

/** Acronym reports of a proposal's document, through the report service's bean. */
@SpringBootTest
class AcronymReportJobsTest {

    private static final String USER = "acronym-user";
    private static final String OTHER = "acronym-other";

    @Autowired private DSLContext dsl;
    @Autowired private ContextManagerService contextManagerService;
    @Autowired private ServletContext servletContext;
    @Autowired private AcronymReportService acronymReports;
    @Autowired private AcronymReportLockService locks;

    private int workspaceId;
    private int proposal;
    private int doc;

    @BeforeEach
    void proposalDocument() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('acronyms') returning id").get(0, Integer.class);
        for (String user : List.of(USER, OTHER)) {
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", user, workspaceId);
        }
        proposal = dsl.fetchOne("insert into proposal (workspace_id, title, proposal_type) values (?, 'Bid', 'SIMPLE') returning id",
                workspaceId).get(0, Integer.class);
        doc = dsl.fetchOne("insert into nextgen_document (name) values ('bid.docx') returning id").get(0, Integer.class);
        String[] texts = {"The Request for Proposal (RFP) covers the GPS upgrade.",
                "The RFP is due soon. GPS (Global Positioning System) units ship later.",
                "Each SOW (Statement of Work) item is listed.", "The SOW (Scope of Work) differs."};
        for (int i = 0; i < texts.length; i++) {
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, ?::jsonb)", doc, i,
                    "{\"index\":" + i + ",\"text\":\"" + texts[i] + "\"}");
        }
        dsl.execute("insert into proposal_docs (proposal_id, nextgen_document_id) values (?, ?)", proposal, doc);
        contextManagerService.initContext(USER);
    }

    private int create(String name) throws InterruptedException {
        long jobId = acronymReports.createAcronymReport(new MockHttpServletRequest(servletContext), proposal, doc, name).getJobId();
        AsyncJobStore store = (AsyncJobStore) servletContext.getAttribute("asyncJobStore");
        for (int i = 0; i < 200; i++) {
            AsyncJob job = store.getJob(jobId, USER);
            if (job.getStatus() == AsyncJob.JobStatus.COMPLETE) {
                return Integer.parseInt(job.getMetaInfo().get("reportId"));
            }
            assertThat(job.getStatus()).isNotEqualTo(AsyncJob.JobStatus.ERROR);
            Thread.sleep(50);
        }
        throw new AssertionError("job did not finish");
    }

    @Test
    void createsReviewsRenamesAndDeletesAcronymReports() throws Exception {
        int report = create("Acronyms");
        NextgenAcronymReport read = acronymReports.getAcronymReport(proposal, report);
        assertThat(read.getAcronymReport().getAcronyms()).extracting(AcronymTableRow::getName, AcronymTableRow::getDefinition,
                AcronymTableRow::getStatus).containsExactly(
                org.assertj.core.groups.Tuple.tuple("GPS", "Global Positioning System", "Used before definition"),
                org.assertj.core.groups.Tuple.tuple("RFP", "Request for Proposal", "Defined"),
                org.assertj.core.groups.Tuple.tuple("SOW", "Statement of Work", "Conflicting definitions"));

        acronymReports.updateAcronymReport(proposal, report, new AcronymUpdateRequest(List.of(
                AcronymTableRow.builder().name("RFP").paragraphIndex(0).criticality("HIGH").notes("Spell out once").build())),
                ReportStatus.IN_PROGRESS);
        // A changed ignore list makes the report again; the reviewed row keeps its review.
        dsl.execute("insert into acronym_ignore_list (workspace_id, term) values (?, 'GPS')", workspaceId);
        assertThat(acronymReports.getAcronymReport(proposal, report).getAcronymReport().getAcronyms())
                .extracting(AcronymTableRow::getName, AcronymTableRow::getCriticality)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("RFP", "HIGH"), org.assertj.core.groups.Tuple.tuple("SOW", null));
        assertThat(acronymReports.getAcronymReports(proposal)).singleElement().satisfies(s -> {
            assertThat(s.getStatus()).isEqualTo("IN_PROGRESS");
            assertThat(s.getCriticalitySummary().getCounts()).containsEntry("HIGH", 1).containsEntry("UNMARKED", 1);
        });
        assertThat(new File(new File(System.getProperty("java.io.tmpdir"), "reports"),
                acronymReports.exportAcronymReport(proposal, report).replaceAll("^.*filename=([^&]+)&.*$", "$1"))).exists();

        int second = create("Second");
        assertThatThrownBy(() -> acronymReports.renameAcronymReport(proposal, report, "Second "))
                .isInstanceOf(ReportNameValidationException.class);
        assertThat(acronymReports.renameAcronymReport(proposal, report, "Final").getName()).isEqualTo("Final");

        locks.updateLock(second, proposal, true, USER, workspaceId);
        contextManagerService.initContext(OTHER);
        assertThatThrownBy(() -> acronymReports.updateAcronymReport(proposal, second, new AcronymUpdateRequest(List.of()), ReportStatus.COMPLETE))
                .isInstanceOf(LockedException.class);
        assertThatThrownBy(() -> acronymReports.deleteAcronymReport(proposal, second)).isInstanceOf(LockedException.class);
        contextManagerService.initContext(USER);
        acronymReports.deleteAcronymReport(proposal, second);
        assertThat(acronymReports.getAcronymReports(proposal)).extracting(NextgenAcronymReportSummary::getName).containsExactly("Final");
    }
}
