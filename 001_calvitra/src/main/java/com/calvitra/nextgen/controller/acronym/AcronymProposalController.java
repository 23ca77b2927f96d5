/*
 * Routes acronym-report requests for one proposal to AcronymReportService, and lock changes to
 * AcronymReportLockService. Every handler runs the proposal access check before any service call,
 * so nothing reaches a report the caller cannot see. The lock pair is the exception: it checks
 * through validateNextgenEntityAccess, using the workspace, user and proposal taken from the
 * request context. Creation validates the name before the job starts. Save and complete share one
 * update call that differs only in the status passed.
 */
package com.calvitra.nextgen.controller.acronym;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.dto.RenameReportRequest;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.acronym.AcronymReportLockService;
import com.calvitra.nextgen.service.acronym.AcronymReportService;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Acronym reports of the documents of the proposal given by {id}. Every handler checks access to
 * the proposal first, as the proposal compare-report controller does.
 */
@RestController
@RequestMapping("/nextgen/acronyms/proposal/{id}/reports")
@RequiredArgsConstructor
public class AcronymProposalController {

    /**
     * Handles create, list, read, update, rename, delete and export. Lock changes go to the
     * separate lock service instead.
     */
    private final AcronymReportService acronymReportService;
    private final AcronymReportLockService acronymReportLockService;
    private final NextgenEntityManager nextgenEntityManager;
    /**
     * Read only by updateLock. The other handlers leave context lookups to the services or to
     * validateProposalAccess.
     */
    private final ContextManagerService contextManagerService;

    /** Runs as a job (202); the job ends with meta info reportId. */
    @PostMapping
    public ResponseEntity<JobStoreStatus> create(@PathVariable("id") Integer proposalId, @RequestParam Integer documentId,
                                                 @RequestParam String reportName, HttpServletRequest request)
            throws ReportNameValidationException {
        // The access check comes first, so name validation and job creation never run for a
        // proposal the caller cannot access.
        nextgenEntityManager.validateProposalAccess(proposalId);
        // Validation runs before the job is created. A rejected name throws
        // ReportNameValidationException and no job is ever started. The third argument is passed
        // as null here, unlike the rename path, which leaves name checks to the service.
        acronymReportService.validateReportName(proposalId, reportName, null);
        // accepted() sets status 202. The raw servlet request is handed to the service along with
        // the proposal, document and name.
        return ResponseEntity.accepted().body(acronymReportService.createAcronymReport(request, proposalId, documentId, reportName));
    }

    @GetMapping
    public ResponseEntity<List<NextgenAcronymReportSummary>> reports(@PathVariable("id") Integer proposalId) throws SQLException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        return ResponseEntity.ok(acronymReportService.getAcronymReports(proposalId));
    }

    @GetMapping("/{reportId}")
    public ResponseEntity<NextgenAcronymReport> report(@PathVariable("id") Integer proposalId,
                                                       @PathVariable("reportId") Integer reportId) throws SQLException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        return ResponseEntity.ok(acronymReportService.getAcronymReport(proposalId, reportId));
    }

    /** Save and complete take the same review and differ only in the status stored. */
    @PutMapping("/{reportId}/save")
    public ResponseEntity<NextgenAcronymReport> save(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId,
                                                     @RequestBody AcronymUpdateRequest update) throws SQLException, LockedException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        // Whatever LockedException the service raises propagates unchanged. The stored status is
        // IN_PROGRESS, so the report stays open for more review.
        return ResponseEntity.ok(acronymReportService.updateAcronymReport(proposalId, reportId, update, ReportStatus.IN_PROGRESS));
    }

    @PutMapping("/{reportId}/complete")
    public ResponseEntity<NextgenAcronymReport> complete(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId,
                                                         @RequestBody AcronymUpdateRequest update) throws SQLException, LockedException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        // Identical to save except that COMPLETE is passed as the status.
        return ResponseEntity.ok(acronymReportService.updateAcronymReport(proposalId, reportId, update, ReportStatus.COMPLETE));
    }

    @PutMapping("/{reportId}/name")
    public ResponseEntity<NextgenAcronymReport> rename(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId,
                                                       @RequestBody RenameReportRequest renameRequest)
            throws ReportNameValidationException, ReportNotFoundException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        // Only the name field of the request body is used. Validation and the not-found case are
        // the service's, surfacing as the declared exceptions.
        return ResponseEntity.ok(acronymReportService.renameAcronymReport(proposalId, reportId, renameRequest.getName()));
    }

    @DeleteMapping("/{reportId}")
    public ResponseEntity<Void> remove(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId)
            throws SQLException, LockedException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        // Deletion returns nothing. The handler answers 200 with an empty body once the service
        // call returns without throwing.
        acronymReportService.deleteAcronymReport(proposalId, reportId);
        return ResponseEntity.ok().build();
    }

    /** Answers the /report link to the workbook. */
    @GetMapping("/{reportId}/export")
    public ResponseEntity<String> export(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId)
            throws SQLException, IOException {
        nextgenEntityManager.validateProposalAccess(proposalId);
        // The link comes back as a plain string body, not as the workbook bytes.
        return ResponseEntity.ok(acronymReportService.exportAcronymReport(proposalId, reportId));
    }

    @GetMapping("/{reportId}/lock")
    public ResponseEntity<Void> lock(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId)
            throws SQLException, LockedException {
        // Lock and unlock are both GET routes that share updateLock, differing only in the
        // boolean.
        return updateLock(proposalId, reportId, true);
    }

    @GetMapping("/{reportId}/unlock")
    public ResponseEntity<Void> unlock(@PathVariable("id") Integer proposalId, @PathVariable("reportId") Integer reportId)
            throws SQLException, LockedException {
        return updateLock(proposalId, reportId, false);
    }

    /**
     * Reads the context once and uses the same workspace id for both the access check and the lock
     * call. The user recorded on the lock is therefore always the one in that same context.
     */
    private ResponseEntity<Void> updateLock(Integer proposalId, Integer reportId, boolean lock) throws SQLException, LockedException {
        Context ctx = contextManagerService.getContext();
        // Unlike the other handlers, this checks access with an explicit workspace id and entity
        // type, rather than through validateProposalAccess.
        nextgenEntityManager.validateNextgenEntityAccess(ctx.getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        // The report id comes before the proposal id in this call, the reverse of the path order.
        acronymReportLockService.updateLock(reportId, proposalId, lock, ctx.getUsername(), ctx.getWorkspaceId());
        return ResponseEntity.ok().build();
    }
}
