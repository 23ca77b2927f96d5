/*
 * Maps compare-report operations on a single misc analysis onto MiscAnalysisAmendmentService.
 * Every handler calls validateAccess before anything else. Handlers that start jobs or export also
 * read the username and workspace id from ContextManagerService and pass them down. Read, update,
 * lock and delete calls pass only the misc analysis and report ids. Job-starting routes answer 202
 * with the JobStoreStatus, the export route writes the response directly, and the rest answer 200.
 */
package com.calvitra.nextgen.controller.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.ComparedParagraphUpdateDTO;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportReview;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.RenameReportRequest;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.amendment.MiscAnalysisAmendmentService;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
 * Misc-analysis counterpart of the opportunity compare-report controller, with the same routes
 * under the misc analysis {id}. Every handler checks the misc analysis belongs to the workspace
 * (unknown: 404) before calling the service.
 */
@RestController
@RequestMapping("/nextgen/amendments/misc-analysis/{id}")
@RequiredArgsConstructor
public class AmendmentMiscAnalysisController {

    /**
     * Does all report work. The controller adds only the access check, context lookups and status
     * codes.
     */
    private final MiscAnalysisAmendmentService miscAnalysisAmendmentService;
    private final NextgenEntityManager nextgenEntityManager;
    /**
     * Supplies the workspace id used by validateAccess and the username and workspace passed to
     * job and export calls.
     */
    private final ContextManagerService contextManagerService;

    @PostMapping("/compare-reports")
    public ResponseEntity<JobStoreStatus> report(@PathVariable("id") Integer miscAnalysisId,
                                                 @RequestParam Integer originalDocumentId,
                                                 @RequestParam Integer revisedDocumentId,
                                                 @RequestParam String reportName,
                                                 HttpServletRequest request) throws Exception {
        // Access is checked before the context is read for the job, so a foreign id stops the
        // request before any name check.
        validateAccess(miscAnalysisId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The name is validated as received, but the job below gets reportName.trim(). For
        // example, " Q3 " is checked with its spaces and passed on as "Q3". reportName is a
        // required parameter, so Spring answers 400 before the handler runs if it is missing, and
        // trim() never sees null.
        miscAnalysisAmendmentService.validateReportName(miscAnalysisId, workspaceId, reportName, null);
        // No misc-analysis event exists, so the opportunity event and its activity code are sent.
        JobStoreStatus compareStatus = miscAnalysisAmendmentService.createCompareReport(request, username, workspaceId,
                miscAnalysisId, originalDocumentId, revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_OPPORTUNITY, 115);
        // 202 because the comparison runs as a job. The returned status is how the client follows
        // it.
        return ResponseEntity.accepted().body(compareStatus);
    }

    @PutMapping("/compare-reports/{reportId}/name")
    public ResponseEntity<CompareReport> renameReport(@PathVariable("id") Integer miscAnalysisId,
                                                      @PathVariable("reportId") Integer reportId,
                                                      @RequestBody RenameReportRequest renameRequest)
            throws SQLException, ReportNameValidationException, ReportNotFoundException {
        validateAccess(miscAnalysisId);
        // Only the name from the body is used. Unlike the creation routes, no separate name check
        // is made here before the service call.
        return ResponseEntity.ok(miscAnalysisAmendmentService.renameMiscAnalysisReport(miscAnalysisId, reportId, renameRequest.getName()));
    }

    @PostMapping("/compare-excel")
    public ResponseEntity<JobStoreStatus> startCreateCompareExcelJob(@PathVariable("id") Integer miscAnalysisId,
                                                                     @RequestParam Integer originalDocumentId,
                                                                     @RequestParam Integer revisedDocumentId,
                                                                     @RequestParam String reportName,
                                                                     HttpServletRequest request) throws Exception {
        // Follows the same sequence as compare-report creation: access check, context lookup, name
        // check on the raw name, then a job with the trimmed name.
        validateAccess(miscAnalysisId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        miscAnalysisAmendmentService.validateReportName(miscAnalysisId, workspaceId, reportName, null);
        // Carries the same event and activity code 115 as the compare-report job.
        JobStoreStatus jobStoreStatus = miscAnalysisAmendmentService.startCreateExcelCompareJob(request, username, workspaceId,
                miscAnalysisId, originalDocumentId, revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_OPPORTUNITY, 115);
        return ResponseEntity.accepted().body(jobStoreStatus);
    }

    /** Starts an export job for a stored report and answers 202 with the job status. */
    @GetMapping("/compare-excel/{reportId}")
    public ResponseEntity<JobStoreStatus> startExportCompareExcelJob(@PathVariable("id") Integer miscAnalysisId,
                                                                     @PathVariable("reportId") Integer reportId,
                                                                     HttpServletRequest request) throws Exception {
        // No name check here, because the route exports an existing report chosen by reportId.
        validateAccess(miscAnalysisId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.accepted().body(miscAnalysisAmendmentService.startExportCompareExcelJob(request, username, workspaceId,
                miscAnalysisId, reportId));
    }

    @GetMapping("/compare-reports")
    public ResponseEntity<List<CompareReportSummary>> reports(@PathVariable("id") Integer miscAnalysisId) throws SQLException {
        validateAccess(miscAnalysisId);
        // Answers 200 with the summaries the service returns for this misc analysis.
        return ResponseEntity.ok().body(miscAnalysisAmendmentService.getReports(miscAnalysisId));
    }

    @GetMapping("/compare-reports/{reportId}")
    public ResponseEntity<CompareReport> report(@PathVariable("id") Integer miscAnalysisId,
                                                @PathVariable("reportId") Integer reportId) throws SQLException {
        validateAccess(miscAnalysisId);
        // A report id is always paired with the misc analysis id, so the lookup is scoped to the
        // analysis that passed the access check.
        return ResponseEntity.ok().body(miscAnalysisAmendmentService.getReport(miscAnalysisId, reportId));
    }

    @DeleteMapping("/compare-reports/{reportId}")
    public ResponseEntity<String> remove(@PathVariable("id") Integer miscAnalysisId,
                                         @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
        validateAccess(miscAnalysisId);
        // Any LockedException from the service propagates. The handler reaches 200 with an empty
        // body only when removal returns normally.
        miscAnalysisAmendmentService.removeReport(miscAnalysisId, reportId);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/compare-reports/{reportId}/sheet/{sheetIndex}/paragraph/{paragraphIndex}")
    public ResponseEntity<Void> updateReportComparedParagraph(@PathVariable("id") Integer miscAnalysisId,
                                                              @PathVariable("reportId") Integer reportId,
                                                              @PathVariable("sheetIndex") Integer sheetIndex,
                                                              @PathVariable("paragraphIndex") Integer paragraphIndex,
                                                              @RequestBody ComparedParagraphUpdateDTO comparedParagraphInfo) throws SQLException {
        validateAccess(miscAnalysisId);
        // sheetIndex and paragraphIndex go straight from the path to the service. The controller
        // applies no range rule to them.
        miscAnalysisAmendmentService.updateReportComparedParagraph(miscAnalysisId, reportId, sheetIndex, paragraphIndex, comparedParagraphInfo);
        return ResponseEntity.ok().build();
    }

    /** status is bound from a "status" query parameter by enum name. */
    @PutMapping("/compare-reports/{reportId}/status")
    public ResponseEntity<Void> updateReportStatus(@PathVariable("id") Integer miscAnalysisId,
                                                   @PathVariable("reportId") Integer reportId, ReportStatus status) throws SQLException {
        // With no annotation, Spring binds this simple enum parameter as an optional request
        // parameter. A request without status therefore reaches the service with null, and an
        // unknown name fails binding with 400.
        validateAccess(miscAnalysisId);
        miscAnalysisAmendmentService.updateReportStatus(miscAnalysisId, reportId, status);
        return ResponseEntity.ok().build();
    }

    /** The service writes the workbook straight into the servlet response. */
    @GetMapping(path = "/compare-reports/{reportId}/export")
    public void generateReport(@PathVariable("id") Integer miscAnalysisId,
                               @PathVariable("reportId") Integer reportId,
                               HttpServletResponse httpServletResponse) throws Exception {
        validateAccess(miscAnalysisId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The method returns void because the service writes the body to httpServletResponse.
        // Nothing after this call may write to that response.
        miscAnalysisAmendmentService.exportCompareReport(username, workspaceId, miscAnalysisId, reportId, httpServletResponse);
    }

    @GetMapping(path = "/compare-reports/{reportId}/lock")
    public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
                                             @PathVariable("id") Integer miscAnalysisId) throws SQLException, LockedException {
        // Path variables bind by name, so declaring reportId first in the signature does not
        // change which value each parameter gets.
        validateAccess(miscAnalysisId);
        // lockReport takes the report id before the misc analysis id.
        miscAnalysisAmendmentService.lockReport(reportId, miscAnalysisId, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/compare-reports/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
                                               @PathVariable("id") Integer miscAnalysisId) throws SQLException, LockedException {
        validateAccess(miscAnalysisId);
        // Unlock uses the same service call as lock, with false.
        miscAnalysisAmendmentService.lockReport(reportId, miscAnalysisId, false);
        return ResponseEntity.ok().build();
    }

    /** Save and complete differ only in the status stored; this one keeps the report IN_PROGRESS. */
    @PutMapping(path = "/compare-reports/{reportId}/save")
    public ResponseEntity<Void> saveReview(@PathVariable("id") Integer miscAnalysisId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
        validateAccess(miscAnalysisId);
        miscAnalysisAmendmentService.saveReview(miscAnalysisId, reportId, reviewDTO, ReportStatus.IN_PROGRESS);
        return ResponseEntity.ok().build();
    }

    @PutMapping(path = "/compare-reports/{reportId}/complete")
    public ResponseEntity<Void> completeReview(@PathVariable("id") Integer miscAnalysisId,
                                               @PathVariable("reportId") Integer reportId,
                                               @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
        validateAccess(miscAnalysisId);
        // Identical to saveReview except that COMPLETE is stored.
        miscAnalysisAmendmentService.saveReview(miscAnalysisId, reportId, reviewDTO, ReportStatus.COMPLETE);
        return ResponseEntity.ok().build();
    }

    /** The misc analysis must be in the caller's workspace; otherwise MiscAnalysisNotFoundException (404). */
    private void validateAccess(Integer miscAnalysisId) throws SQLException {
        // The workspace comes from the context, never from the request. An id from another
        // workspace is refused even when the caller knows it.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
    }
}
