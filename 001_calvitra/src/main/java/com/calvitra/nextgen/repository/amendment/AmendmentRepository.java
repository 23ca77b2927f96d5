/*
 * Reads and writes compare reports, and reaches each one only through the link table of its owner
 * kind and the workspace of that owner. The public opportunity, proposal and misc-analysis methods
 * all delegate to shared private helpers, passing one of three Owner descriptors that name the
 * link table, its columns and the owner table to join. Those descriptors build correlated EXISTS
 * conditions on COMPARE_REPORT, so every owner-scoped statement must have that table as its main
 * table. Rows become CompareReport DTOs: Jackson parses the JSONB result, and the lock is judged
 * against the calling user. createReport stores only the report row, and the link is added
 * separately through createOpportunityAmendmentLink or createProposalAmendmentLink.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.COMPARE_REPORT;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_AMENDMENT;

import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.utils.FileTypeUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Repository;
import org.springframework.web.server.ResponseStatusException;

/**
 * Amendment (compare) reports, each linked to the opportunity, proposal or misc analysis it was made
 * for (opportunity_amendment, proposal_amendment, misc_analysis_amendment); a report is reached only
 * through an owner of the workspace. The lock is the row's locked flag with updated_by as holder.
 */
@Repository
@RequiredArgsConstructor
public class AmendmentRepository {
    /**
     * Runs every statement here; the Owner conditions refer to COMPARE_REPORT.ID, so they are only
     * attached to statements on that table.
     */
    private final DSLContext dslContext;
    /**
     * Serialises the compare result to JSONB in updateReport and parses it back in toReport.
     */
    private final ObjectMapper objectMapper;

    /** The link of reports to one kind of owner, and the owner's table with its workspace. */
    private record Owner(Table<?> link, TableField<?, Integer> linkOwner, TableField<?, Integer> linkReport,
                         Table<?> owner, TableField<?, Integer> ownerId, TableField<?, Integer> ownerWorkspace) {
        /**
         * Matches when a link row ties the current report to owner ownerId and that owner is in
         * the workspace: of(3, 12) matches a report linked to opportunity 12 only if opportunity
         * 12 has workspace 3.
         */
        Condition of(final int workspaceId, final int ownerId) {
            return DSL.exists(linkedIn(workspaceId).and(linkOwner.eq(ownerId)));
        }

        /** The report is linked to an owner of this kind in the workspace. */
        Condition inWorkspace(final int workspaceId) {
            // Unlike of, any owner id of this kind satisfies it.
            return DSL.exists(linkedIn(workspaceId));
        }

        /**
         * Correlated subquery: it compares linkReport with the outer COMPARE_REPORT.ID instead of
         * selecting report ids itself.
         */
        private SelectConditionStep<Record1<Integer>> linkedIn(final int workspaceId) {
            return DSL.selectOne().from(link).join(owner).on(this.ownerId.eq(linkOwner))
                    .where(linkReport.eq(COMPARE_REPORT.ID)).and(ownerWorkspace.eq(workspaceId));
        }
    }

    /**
     * The arguments must follow the record's component order; swapping linkOwner and linkReport
     * would still compile but would join the wrong columns.
     */
    private static final Owner OPPORTUNITY_OWNER = new Owner(OPPORTUNITY_AMENDMENT, OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID,
            OPPORTUNITY_AMENDMENT.COMPARE_REPORT_ID, OPPORTUNITY, OPPORTUNITY.ID, OPPORTUNITY.WORKSPACE_ID);
    private static final Owner PROPOSAL_OWNER = new Owner(PROPOSAL_AMENDMENT, PROPOSAL_AMENDMENT.PROPOSAL_ID,
            PROPOSAL_AMENDMENT.COMPARE_REPORT_ID, PROPOSAL, PROPOSAL.ID, PROPOSAL.WORKSPACE_ID);
    private static final Owner MISC_ANALYSIS_OWNER = new Owner(MISC_ANALYSIS_AMENDMENT, MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID,
            MISC_ANALYSIS_AMENDMENT.COMPARE_REPORT_ID, MISC_ANALYSIS, MISC_ANALYSIS.ID, MISC_ANALYSIS.WORKSPACE_ID);

    /** Stores a new report and returns its id. */
    public Integer createReport(final String name, final String status, final FileTypeUtils.DocType fileType, final JSONB compareReport) {
        // The report starts unlocked. Status and file type are stored as plain strings that
        // toReport later reads with valueOf, so status must be the name of a ReportStatus constant
        // or reading the row fails. The new id comes from the RETURNING clause.
        return dslContext.insertInto(COMPARE_REPORT)
                .set(COMPARE_REPORT.NAME, name)
                .set(COMPARE_REPORT.STATUS, status)
                .set(COMPARE_REPORT.FILE_TYPE, fileType == null ? null : fileType.name())
                .set(COMPARE_REPORT.COMPARE_REPORT_, compareReport)
                .set(COMPARE_REPORT.LOCKED, false)
                .returning(COMPARE_REPORT.ID).fetchOne(COMPARE_REPORT.ID);
    }

    /** The opportunity's reports, or only the one with reportId when it is given. */
    public List<CompareReport> getOpportunityReports(int opportunityId, Integer reportId, int workspaceId, String username) {
        // With reportId null every report of the opportunity in the workspace is returned in id
        // order; with a value the list holds at most that one report.
        return getReports(OPPORTUNITY_OWNER, opportunityId, reportId, workspaceId, username);
    }

    public CompareReport getOpportunityReport(int opportunityId, int reportId, int workspaceId, String username) {
        // Throws NOT_FOUND when the report is not linked to this opportunity in the workspace.
        return getReport(OPPORTUNITY_OWNER, opportunityId, reportId, workspaceId, username);
    }

    public void updateOpportunityReport(CompareReport report, int workspaceId, String username) {
        updateReport(OPPORTUNITY_OWNER, report, workspaceId, username);
    }

    public void deleteOpportunityReport(int opportunityId, int reportId) {
        // The owner condition is built on the link table and handed to deleteReport, which removes
        // the compare_report row only if it is linked to this opportunity.
        deleteReport(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID.eq(opportunityId), OPPORTUNITY_AMENDMENT.COMPARE_REPORT_ID, reportId, OPPORTUNITY_AMENDMENT);
    }

    public boolean existsOpportunityReportName(int opportunityId, int workspaceId, String name, Integer excludeReportId) {
        // excludeReportId lets a rename skip the report being renamed: checking name Q3 with
        // exclude 7 ignores report 7's own name.
        return existsName(OPPORTUNITY_OWNER, opportunityId, workspaceId, name, excludeReportId);
    }

    public int updateOpportunityReportName(int opportunityId, int reportId, int workspaceId, String name) {
        // Returns the number of rows changed, which is 0 when the report is not linked to the
        // opportunity in the workspace; the lock flag is not consulted.
        return updateName(OPPORTUNITY_OWNER, opportunityId, reportId, workspaceId, name);
    }

    public void deleteAllAmendmentReportsByOpportunity(int workspaceId, int opportunityId) {
        // Removes every compare report linked to the opportunity, provided that opportunity
        // belongs to the workspace.
        dslContext.deleteFrom(COMPARE_REPORT).where(OPPORTUNITY_OWNER.of(workspaceId, opportunityId)).execute();
    }

    public List<CompareReport> getProposalReports(int proposalId, Integer reportId, int workspaceId, String username) {
        return getReports(PROPOSAL_OWNER, proposalId, reportId, workspaceId, username);
    }

    public CompareReport getProposalReport(int proposalId, int reportId, int workspaceId, String username) {
        return getReport(PROPOSAL_OWNER, proposalId, reportId, workspaceId, username);
    }

    public void updateProposalReport(CompareReport report, int workspaceId, String username) {
        updateReport(PROPOSAL_OWNER, report, workspaceId, username);
    }

    public void deleteProposalReport(int proposalId, int reportId) {
        deleteReport(PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(proposalId), PROPOSAL_AMENDMENT.COMPARE_REPORT_ID, reportId, PROPOSAL_AMENDMENT);
    }

    public boolean existsProposalReportName(int proposalId, int workspaceId, String name, Integer excludeReportId) {
        return existsName(PROPOSAL_OWNER, proposalId, workspaceId, name, excludeReportId);
    }

    public int updateProposalReportName(int proposalId, int reportId, int workspaceId, String name) {
        return updateName(PROPOSAL_OWNER, proposalId, reportId, workspaceId, name);
    }

    public List<CompareReport> getMiscAnalysisReports(int miscAnalysisId, Integer reportId, int workspaceId, String username) {
        return getReports(MISC_ANALYSIS_OWNER, miscAnalysisId, reportId, workspaceId, username);
    }

    public CompareReport getMiscAnalysisReport(int miscAnalysisId, int reportId, int workspaceId, String username) {
        return getReport(MISC_ANALYSIS_OWNER, miscAnalysisId, reportId, workspaceId, username);
    }

    public void updateMiscAnalysisReport(CompareReport report, int workspaceId, String username) {
        updateReport(MISC_ANALYSIS_OWNER, report, workspaceId, username);
    }

    public void deleteMiscAnalysisReport(int miscAnalysisId, int reportId) {
        deleteReport(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(miscAnalysisId), MISC_ANALYSIS_AMENDMENT.COMPARE_REPORT_ID, reportId,
                MISC_ANALYSIS_AMENDMENT);
    }

    public boolean existsMiscAnalysisReportName(int miscAnalysisId, int workspaceId, String name, Integer excludeReportId) {
        return existsName(MISC_ANALYSIS_OWNER, miscAnalysisId, workspaceId, name, excludeReportId);
    }

    public int updateMiscAnalysisReportName(int miscAnalysisId, int reportId, int workspaceId, String name) {
        return updateName(MISC_ANALYSIS_OWNER, miscAnalysisId, reportId, workspaceId, name);
    }

    /** Lock state of an opportunity's, proposal's or misc analysis's report. */
    public LockState getOpportunityReportLock(int reportId, int opportunityId, int workspaceId) {
        return lockState(OPPORTUNITY_OWNER, reportId, opportunityId, workspaceId);
    }

    public LockState getProposalReportLock(int reportId, int proposalId, int workspaceId) {
        return lockState(PROPOSAL_OWNER, reportId, proposalId, workspaceId);
    }

    public LockState getMiscAnalysisReportLock(int reportId, int miscAnalysisId, int workspaceId) {
        return lockState(MISC_ANALYSIS_OWNER, reportId, miscAnalysisId, workspaceId);
    }

    /**
     * Locking and unlocking both write username into updated_by, so after a release the releasing
     * user is the one recorded.
     */
    public void updateOpportunityReportLock(int reportId, int opportunityId, int workspaceId, boolean lock, String username) {
        updateLock(OPPORTUNITY_OWNER, reportId, opportunityId, workspaceId, lock, username);
    }

    public void updateProposalReportLock(int reportId, int proposalId, int workspaceId, boolean lock, String username) {
        updateLock(PROPOSAL_OWNER, reportId, proposalId, workspaceId, lock, username);
    }

    public void updateMiscAnalysisReportLock(int reportId, int miscAnalysisId, int workspaceId, boolean lock, String username) {
        updateLock(MISC_ANALYSIS_OWNER, reportId, miscAnalysisId, workspaceId, lock, username);
    }

    /** Sets the lock flag of every misc-analysis report the user holds. */
    public void updateAllMiscAnalysisReportLocks(String username, boolean lock) {
        // Not limited to a workspace or owner: every report linked to any misc analysis whose
        // updated_by is the user gets the flag, and updated_by is left as it is.
        dslContext.update(COMPARE_REPORT).set(COMPARE_REPORT.LOCKED, lock)
                .where(COMPARE_REPORT.UPDATED_BY.eq(username))
                .and(DSL.exists(DSL.selectOne().from(MISC_ANALYSIS_AMENDMENT).where(MISC_ANALYSIS_AMENDMENT.COMPARE_REPORT_ID.eq(COMPARE_REPORT.ID))))
                .execute();
    }

    private List<CompareReport> getReports(Owner owner, int ownerId, Integer reportId, int workspaceId, String username) {
        Condition condition = owner.of(workspaceId, ownerId);
        if (reportId != null) {
            condition = condition.and(COMPARE_REPORT.ID.eq(reportId));
        }
        // Ascending id order keeps the list stable between calls, and every row is mapped with the
        // caller's username so that isLockedByAnotherUser is computed for that caller.
        return dslContext.selectFrom(COMPARE_REPORT).where(condition).orderBy(COMPARE_REPORT.ID).fetch()
                .map(r -> toReport(r, username));
    }

    private CompareReport getReport(Owner owner, int ownerId, int reportId, int workspaceId, String username) {
        // Reuses getReports with the id filter and turns an empty result into an HTTP 404 instead
        // of a null.
        return getReports(owner, ownerId, reportId, workspaceId, username).stream().findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No amendment report " + reportId));
    }

    private CompareReport toReport(com.calvitra.documentstore.db.tables.records.CompareReportRecord r, String username) {
        final CompareReport report = new CompareReport();
        report.setId(r.getId());
        report.setNextgenDocumentId(r.getNextgenDocumentId());
        report.setName(r.getName());
        // Strings written by createReport or updateReport become enums again; a value that names
        // no constant throws IllegalArgumentException.
        report.setStatus(r.getStatus() == null ? null : ReportStatus.valueOf(r.getStatus()));
        report.setFileType(r.getFileType() == null ? null : FileTypeUtils.DocType.valueOf(r.getFileType()));
        report.setCreationDate(r.getCreationDate());
        report.setLocked(r.getLocked());
        report.setUpdatedBy(r.getUpdatedBy());
        // True only when locked is TRUE, a holder is recorded and that holder differs from
        // username: locked by userA and read by userB gives true, read by userA gives false, and a
        // null locked flag gives false.
        report.setIsLockedByAnotherUser(Boolean.TRUE.equals(r.getLocked()) && r.getUpdatedBy() != null
                && !Objects.equals(r.getUpdatedBy(), username));
        // A null JSONB column leaves compareReport unset and does not fail.
        if (r.getCompareReport() != null) {
            try {
                report.setCompareReport(objectMapper.readValue(r.getCompareReport().data(),
                        com.calvitra.report.excel.impl.compare.CompareReport.class));
            } catch (JsonProcessingException e) {
                // Stored JSON that no longer fits the compare report class is raised as an
                // unchecked error that names the report id.
                throw new IllegalStateException("Unreadable compare report " + r.getId(), e);
            }
        }
        return report;
    }

    /** Writes the report's name, status and compare result (with its review). */
    private void updateReport(Owner owner, CompareReport report, int workspaceId, String username) {
        try {
            // Writes the name, status, JSON result and update time, and leaves updated_by and the
            // lock flag untouched.
            dslContext.update(COMPARE_REPORT)
                    .set(COMPARE_REPORT.NAME, report.getName())
                    .set(COMPARE_REPORT.STATUS, report.getStatus() == null ? null : report.getStatus().name())
                    .set(COMPARE_REPORT.COMPARE_REPORT_, JSONB.jsonb(objectMapper.writeValueAsString(report.getCompareReport())))
                    .set(COMPARE_REPORT.UPDATED_DATE, LocalDateTime.now())
                    .where(COMPARE_REPORT.ID.eq(report.getId()))
                    .and(owner.inWorkspace(workspaceId))
                    .and(COMPARE_REPORT.LOCKED.isNull().or(COMPARE_REPORT.LOCKED.isFalse())
                            .or(COMPARE_REPORT.UPDATED_BY.isNull()).or(COMPARE_REPORT.UPDATED_BY.eq(username)))
                    .execute();
        } catch (JsonProcessingException e) {
            // The JSON is built while the statement is assembled, so a serialisation failure stops
            // the call before any row is written.
            throw new IllegalStateException("Cannot store compare report " + report.getId(), e);
        }
    }

    private <R extends Record> void deleteReport(Condition ofOwner, TableField<R, Integer> linkReport, int reportId, Table<R> link) {
        // The generic record type makes the link table and its report column belong together, and
        // ofOwner must be a condition on that same link table.
        dslContext.deleteFrom(COMPARE_REPORT)
                .where(COMPARE_REPORT.ID.eq(reportId))
                .and(DSL.exists(DSL.selectOne().from(link).where(ofOwner).and(linkReport.eq(COMPARE_REPORT.ID))))
                .execute();
    }

    private boolean existsName(Owner owner, int ownerId, int workspaceId, String name, Integer excludeReportId) {
        Condition condition = owner.of(workspaceId, ownerId).and(COMPARE_REPORT.NAME.eq(name));
        if (excludeReportId != null) {
            condition = condition.and(COMPARE_REPORT.ID.ne(excludeReportId));
        }
        // fetchExists evaluates the correlated owner condition for each COMPARE_REPORT row, so
        // only the reports of this owner count.
        return dslContext.fetchExists(COMPARE_REPORT, condition);
    }

    private int updateName(Owner owner, int ownerId, int reportId, int workspaceId, String name) {
        return dslContext.update(COMPARE_REPORT).set(COMPARE_REPORT.NAME, name)
                .where(COMPARE_REPORT.ID.eq(reportId)).and(owner.of(workspaceId, ownerId)).execute();
    }

    private LockState lockState(Owner owner, int reportId, int ownerId, int workspaceId) {
        // Returns the raw locked flag, which may be null, together with the last holder; a report
        // outside the owner and workspace yields 404 and not an empty state.
        return dslContext.select(COMPARE_REPORT.LOCKED, COMPARE_REPORT.UPDATED_BY).from(COMPARE_REPORT)
                .where(COMPARE_REPORT.ID.eq(reportId)).and(owner.of(workspaceId, ownerId))
                .fetchOptional(r -> LockState.builder().isLocked(r.value1()).lockedBy(r.value2()).build())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No amendment report " + reportId));
    }

    private void updateLock(Owner owner, int reportId, int ownerId, int workspaceId, boolean lock, String username) {
        dslContext.update(COMPARE_REPORT).set(COMPARE_REPORT.LOCKED, lock).set(COMPARE_REPORT.UPDATED_BY, username)
                .where(COMPARE_REPORT.ID.eq(reportId)).and(owner.of(workspaceId, ownerId)).execute();
    }
}
