/*
 * Stores acronym reports with their JSON body and two JSON count summaries, and scopes every read,
 * update and delete to a workspace through ofProposal, an IN subquery over proposal_acronym joined
 * to proposal. createReport computes both summaries from the report's rows, and writeReport
 * recomputes them whenever the body is replaced, so the counts always match the body. getReport
 * decodes the body with the shared MAPPER. The updating methods re-read the report through
 * getReport, which turns a report outside the workspace into a 404.
 */
package com.calvitra.nextgen.repository.acronym;

import static com.calvitra.documentstore.db.Tables.ACRONYM_REPORT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_ACRONYM;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.documentstore.db.tables.records.AcronymReportRecord;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.util.AcronymReportUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Repository;

/**
 * Acronym reports of proposals: a report belongs to a proposal through proposal_acronym, and the
 * proposal to a workspace. Each row keeps its acronyms (JSON) and their counts per status and per
 * criticality.
 */
@Repository
@RequiredArgsConstructor
public class AcronymReportRepository {

    /**
     * One mapper serves every call; a Jackson ObjectMapper may be shared across threads once
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DSLContext dsl;

    /** The reports of the proposal in the workspace (a null proposal: of any proposal in it). */
    private static Condition ofProposal(final Integer proposalId, final Integer workspaceId) {
        // The workspace filter always applies; only the proposal filter is optional.
        Condition where = PROPOSAL.WORKSPACE_ID.eq(workspaceId);
        if (proposalId != null) {
            where = where.and(PROPOSAL_ACRONYM.PROPOSAL_ID.eq(proposalId));
        }
        // A report with no proposal_acronym row never matches, so a report becomes reachable only
        // once it is linked to a proposal.
        return ACRONYM_REPORT.ID.in(DSL.select(PROPOSAL_ACRONYM.ACRONYM_REPORT_ID).from(PROPOSAL_ACRONYM)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_ACRONYM.PROPOSAL_ID)).where(where));
    }

    public Integer createReport(final String name, final int nextgenDocumentId, final String username, final AcronymReport report,
                                final String ignoreListHash) {
        // The new report starts CREATED and unlocked, with updated_by not set here. It is not
        // linked to a proposal here, so the linking row must be written before the scoped methods
        // can find it.
        return dsl.insertInto(ACRONYM_REPORT)
                .set(ACRONYM_REPORT.NAME, name)
                .set(ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID, nextgenDocumentId)
                .set(ACRONYM_REPORT.CREATED_BY, username)
                .set(ACRONYM_REPORT.STATUS, ReportStatus.CREATED.name())
                .set(ACRONYM_REPORT.HASH, ignoreListHash)
                .set(ACRONYM_REPORT.LOCKED, false)
                .set(ACRONYM_REPORT.REPORT, json(report))
                .set(ACRONYM_REPORT.STATUS_SUMMARY, summary(report, AcronymTableRow::getStatus))
                .set(ACRONYM_REPORT.CRITICALITY_SUMMARY, summary(report, r -> r.getCriticality() == null ? "UNMARKED" : r.getCriticality()))
                .returning(ACRONYM_REPORT.ID).fetchOne(ACRONYM_REPORT.ID);
    }

    /** The report of the proposal; 404 Not Found when the proposal of the workspace has none of that id. */
    public NextgenAcronymReport getReport(final Integer proposalId, final Integer reportId, final Integer workspaceId) {
        // The id alone is not enough: the report must also belong to the proposal within the
        // workspace.
        final AcronymReportRecord row = dsl.selectFrom(ACRONYM_REPORT)
                .where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(proposalId, workspaceId))).fetchOne();
        if (row == null) {
            throw new OpportunityApiException("Acronym report not found: " + reportId, HttpStatus.NOT_FOUND);
        }
        final NextgenAcronymReport report = new NextgenAcronymReport();
        fill(report, row);
        try {
            // A NULL body reads as an empty report; malformed JSON becomes IllegalStateException
            // rather than a 404.
            report.setAcronymReport(row.getReport() == null ? new AcronymReport() : MAPPER.readValue(row.getReport().data(), AcronymReport.class));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable acronym report " + reportId, e);
        }
        return report;
    }

    /** The hash of the ignore list the report was made with. */
    public String getReportIgnoreHash(final Integer proposalId, final Integer reportId, final Integer workspaceId) {
        // Null when no report is found in scope, because fetchOne on no rows gives null.
        return dsl.select(ACRONYM_REPORT.HASH).from(ACRONYM_REPORT)
                .where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(proposalId, workspaceId))).fetchOne(ACRONYM_REPORT.HASH);
    }

    public List<NextgenAcronymReportSummary> getReports(final Integer proposalId, final Integer workspaceId) {
        // The two JSONB summaries are also selected as text under aliases, so the helper can read
        // them as strings from the same record; the list is ordered by id.
        return dsl.select(ACRONYM_REPORT.asterisk(), ACRONYM_REPORT.STATUS_SUMMARY.cast(String.class).as("statusSummaryJson"),
                        ACRONYM_REPORT.CRITICALITY_SUMMARY.cast(String.class).as("criticalitySummaryJson"))
                .from(ACRONYM_REPORT).where(ofProposal(proposalId, workspaceId)).orderBy(ACRONYM_REPORT.ID)
                .fetch(r -> {
                    final NextgenAcronymReportSummary summary = new NextgenAcronymReportSummary();
                    fill(summary, r.into(ACRONYM_REPORT));
                    AcronymReportUtils.setSummaryFields(summary, r, MAPPER);
                    return summary;
                });
    }

    public void deleteReport(final Integer proposalId, final Integer reportId, final Integer workspaceId) {
        // Deleting a report outside the scope affects no rows and raises nothing.
        dsl.deleteFrom(ACRONYM_REPORT).where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(proposalId, workspaceId))).execute();
    }

    /** Replaces the report's acronyms, made with the ignore list of the hash. */
    public NextgenAcronymReport regenerateReport(final Integer reportId, final AcronymReport report, final String ignoreListHash,
                                                 final String username, final Integer workspaceId) {
        // Scoped to the workspace only (proposal null), this replaces the body, both summaries and
        // the hash; status and updated_by stay as they were.
        dsl.update(ACRONYM_REPORT).set(ACRONYM_REPORT.HASH, ignoreListHash).set(writeReport(report))
                .where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(null, workspaceId))).execute();
        // Re-reading through getReport throws the 404 when the update matched nothing.
        return getReport(null, reportId, workspaceId);
    }

    /** Stores the reviewed acronyms and the report's status. */
    public NextgenAcronymReport updateReportCriticalities(final AcronymReport report, final Integer reportId, final Integer workspaceId,
                                                          final ReportStatus status) {
        // The status is stored by enum name, the same form createReport uses.
        dsl.update(ACRONYM_REPORT).set(ACRONYM_REPORT.STATUS, status.name()).set(writeReport(report))
                .where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(null, workspaceId))).execute();
        return getReport(null, reportId, workspaceId);
    }

    public boolean existsProposalReportName(final Integer proposalId, final Integer workspaceId, final String name, final Integer excludeReportId) {
        // Names are compared exactly, within the proposal, or across the whole workspace when
        // proposalId is null.
        Condition where = ACRONYM_REPORT.NAME.eq(name).and(ofProposal(proposalId, workspaceId));
        if (excludeReportId != null) {
            where = where.and(ACRONYM_REPORT.ID.ne(excludeReportId));
        }
        return dsl.fetchExists(ACRONYM_REPORT, where);
    }

    public int updateProposalReportName(final Integer proposalId, final Integer reportId, final Integer workspaceId, final String name,
                                        final String username) {
        // Returns the number of rows changed, which is 0 when the report is outside the scope.
        return dsl.update(ACRONYM_REPORT).set(ACRONYM_REPORT.NAME, name)
                .set(ACRONYM_REPORT.UPDATED_BY, DSL.when(ACRONYM_REPORT.LOCKED.isTrue(), ACRONYM_REPORT.UPDATED_BY).otherwise(username))
                .where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(proposalId, workspaceId))).execute();
    }

    /** Sets the report's lock flag with the user as its holder. */
    public void updateLock(final int reportId, final Integer proposalId, final boolean lock, final String username, final int workspaceId) {
        // Sets flag and holder together, so unlocking also records the user; nothing checks who
        // held the lock before.
        dsl.update(ACRONYM_REPORT).set(ACRONYM_REPORT.LOCKED, lock).set(ACRONYM_REPORT.UPDATED_BY, username)
                .where(ACRONYM_REPORT.ID.eq(reportId).and(ofProposal(proposalId, workspaceId))).execute();
    }

    /**
     * Builds a column-to-value map for UPDATE ... SET. It carries the same three values
     * createReport writes, so both paths produce identical summaries.
     */
    private static Map<org.jooq.Field<?>, Object> writeReport(final AcronymReport report) {
        final Map<org.jooq.Field<?>, Object> values = new LinkedHashMap<>();
        values.put(ACRONYM_REPORT.REPORT, json(report));
        values.put(ACRONYM_REPORT.STATUS_SUMMARY, summary(report, AcronymTableRow::getStatus));
        values.put(ACRONYM_REPORT.CRITICALITY_SUMMARY, summary(report, r -> r.getCriticality() == null ? "UNMARKED" : r.getCriticality()));
        return values;
    }

    /**
     * NextgenAcronymReport is passed here as well, so the detail DTO carries these same summary
     * fields.
     */
    private static void fill(final NextgenAcronymReportSummary summary, final AcronymReportRecord row) {
        summary.setId(row.getId());
        summary.setName(row.getName());
        summary.setStatus(row.getStatus());
        summary.setNextgenDocumentId(row.getNextgenDocumentId());
        summary.setLocked(row.getLocked());
        summary.setUpdatedBy(row.getUpdatedBy());
    }

    private static JSONB json(final Object value) {
        try {
            // A serialization failure is wrapped in an unchecked exception, so the calling query
            // is never run with a partial value.
            return JSONB.valueOf(MAPPER.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"counts": {key: rows}} over the report's rows. */
    private static JSONB summary(final AcronymReport report, final Function<AcronymTableRow, String> key) {
        // LinkedHashMap keeps keys in order of first appearance. Example: rows with statuses A, B,
        // A give {"counts": {"A": 2, "B": 1}}, and an empty report gives {"counts": {}}.
        final Map<String, Integer> counts = new LinkedHashMap<>();
        report.getAcronyms().forEach(r -> counts.merge(key.apply(r), 1, Integer::sum));
        return json(Map.of("counts", counts));
    }
}
