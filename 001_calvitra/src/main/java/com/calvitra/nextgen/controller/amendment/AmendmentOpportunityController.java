/*
 * Serves the REST endpoints for compare reports that belong to an opportunity: starting comparison
 * and Excel jobs, listing, reading, renaming, deleting, editing paragraphs and status, exporting,
 * locking, and saving reviews. Each handler checks access to the opportunity through
 * NextgenEntityManager before it calls the service. It reads the username and workspace from
 * ContextManagerService only where the service call takes them, and AmendmentOpportunityService
 * does the rest. Report creation, Excel creation and Excel export answer 202 with a
 * JobStoreStatus. The other handlers answer 200, with or without a body. The class holds no state
 * beyond its three injected collaborators.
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
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityService;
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
 * Every route is nested under the opportunity id, so {id} in each mapping below is that id. Lombok
 * builds a constructor from the three final fields, and Spring uses it for injection.
 */
@RestController
@RequestMapping("/nextgen/amendments/opportunity/{id}")
@RequiredArgsConstructor
public class AmendmentOpportunityController {

    private final AmendmentOpportunityService amendmentOpportunityService;
    private final NextgenEntityManager nextgenEntityManager;
    private final ContextManagerService contextManagerService;

    /**
     * Starts an asynchronous comparison of two documents. The job is started only after both the
     * access check and validateReportName return without throwing. All three query parameters are
     * required by Spring's default, so a missing reportName is rejected with 400 before trim()
     * could run on null.
     */
    @PostMapping("/compare-reports")
    public ResponseEntity<JobStoreStatus> report(@PathVariable("id") Integer opportunityId,
                                                 @RequestParam Integer originalDocumentId,
                                                 @RequestParam Integer revisedDocumentId,
                                                 @RequestParam String reportName,
                                                 HttpServletRequest request) throws Exception {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // validateReportName receives reportName exactly as sent, while the service call below
        // receives the trimmed value.
        amendmentOpportunityService.validateReportName(opportunityId, workspaceId, reportName, null);
        // The event constant and the trailing 115 are passed through unchanged. The proposal
        // controller makes the same call with its own event and 116.
        JobStoreStatus compareStatus = amendmentOpportunityService.createCompareReport(request, username, workspaceId,
                opportunityId, originalDocumentId, revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_OPPORTUNITY, 115);
        return ResponseEntity.accepted().body(compareStatus);
    }

    /**
     * Renames one report using the name from the JSON body and echoes the updated report with 200.
     * No validateReportName call is made here, so the ReportNameValidationException in the throws
     * clause can only come from the calls below.
     */
    @PutMapping("/compare-reports/{reportId}/name")
    public ResponseEntity<CompareReport> renameReport(@PathVariable("id") Integer opportunityId,
                                                      @PathVariable("reportId") Integer reportId,
                                                      @RequestBody RenameReportRequest renameRequest)
            throws SQLException, ReportNameValidationException, ReportNotFoundException {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);

        CompareReport updated = amendmentOpportunityService.renameOpportunityReport(opportunityId, reportId, renameRequest.getName());
        return ResponseEntity.ok(updated);
    }

    /**
     * Follows the same order as report creation (access check, then name validation, then job
     * start), but the job builds an Excel comparison. The response is 202 with the job status.
     */
    @PostMapping("/compare-excel")
    public ResponseEntity<JobStoreStatus> startCreateCompareExcelJob(@PathVariable("id") Integer opportunityId,
                                                                     @RequestParam Integer originalDocumentId,
                                                                     @RequestParam Integer revisedDocumentId,
                                                                     @RequestParam String reportName,
                                                                     HttpServletRequest request) throws Exception {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        amendmentOpportunityService.validateReportName(opportunityId, workspaceId, reportName, null);
        JobStoreStatus jobStoreStatus = amendmentOpportunityService.startCreateExcelCompareJob(request, username, workspaceId,
                opportunityId, originalDocumentId, revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_OPPORTUNITY, 115);
        return ResponseEntity.accepted().body(jobStoreStatus);
    }

    /**
     * Starts a background Excel export of an existing report chosen by reportId. No name is
     * involved, so there is no validation step. Although it starts work, it is mapped to GET.
     */
    @GetMapping("/compare-excel/{reportId}")
    public ResponseEntity<JobStoreStatus> startExportCompareExcelJob(@PathVariable("id") Integer opportunityId,
                                                                     @PathVariable("reportId") Integer reportId,
                                                                     HttpServletRequest request) throws Exception {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        JobStoreStatus jobStoreStatus = amendmentOpportunityService.startExportCompareExcelJob(request, username, workspaceId,
                opportunityId, reportId);

        return ResponseEntity.accepted().body(jobStoreStatus);
    }

    /**
     * Returns the summaries of all reports for the opportunity, with 200.
     */
    @GetMapping("/compare-reports")
    public ResponseEntity<List<CompareReportSummary>> reports(@PathVariable("id") Integer opportunityId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);

        return ResponseEntity.ok().body(amendmentOpportunityService.getReports(opportunityId));
    }

    /**
     * Shares the Java name report with the POST handler. Spring tells the two apart by HTTP method
     * and path, not by signature.
     */
    @GetMapping("/compare-reports/{reportId}")
    public ResponseEntity<CompareReport> report(@PathVariable("id") Integer opportunityId,
                                                @PathVariable("reportId") Integer reportId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);

        return ResponseEntity.ok().body(amendmentOpportunityService.getReport(opportunityId, reportId));
    }

    /**
     * Deletes a report and answers 200 with an empty body. The method catches nothing, so a
     * LockedException or SQLException from the calls below reaches Spring's exception handling
     * unchanged.
     */
    @DeleteMapping("/compare-reports/{reportId}")
    public ResponseEntity<String> remove(@PathVariable("id") Integer opportunityId,
                                         @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);

        amendmentOpportunityService.removeReport(opportunityId, reportId);
        return ResponseEntity.ok().build();
    }

    /**
     * Updates one compared paragraph, addressed by a sheet index and a paragraph index inside the
     * report. The controller does no range check on either index; both go to the service as sent.
     */
    @PutMapping("/compare-reports/{reportId}/sheet/{sheetIndex}/paragraph/{paragraphIndex}")
    public ResponseEntity<Void> updateReportComparedParagraph(@PathVariable("id") Integer opportunityId,
                                                              @PathVariable("reportId") Integer reportId,
                                                              @PathVariable("sheetIndex") Integer sheetIndex,
                                                              @PathVariable("paragraphIndex") Integer paragraphIndex,
                                                              @RequestBody ComparedParagraphUpdateDTO comparedParagraphInfo) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);
        amendmentOpportunityService.updateReportComparedParagraph(opportunityId, reportId, sheetIndex,
                paragraphIndex, comparedParagraphInfo);

        return ResponseEntity.ok().build();
    }

    /**
     * status has no annotation, so Spring binds it as a simple-type request parameter named
     * status, for example ?status=COMPLETE, converting by enum constant name. When the parameter
     * is absent, null is passed to the service.
     */
    @PutMapping("/compare-reports/{reportId}/status")
    public ResponseEntity<Void> updateReportStatus(@PathVariable("id") Integer opportunityId,
                                                   @PathVariable("reportId") Integer reportId, ReportStatus status) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);

        amendmentOpportunityService.updateReportStatus(opportunityId, reportId, status);

        return ResponseEntity.ok().build();
    }

    /**
     * Returns void because exportCompareReport writes headers and body straight into the servlet
     * response, instead of returning a ResponseEntity.
     */
    @GetMapping(path = "/compare-reports/{reportId}/export")
    public void generateReport(@PathVariable("id") Integer opportunityId,
                               @PathVariable("reportId") Integer reportId,
                               HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        nextgenEntityManager.validateNextgenEntityAccess(opportunityId);
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        amendmentOpportunityService.exportCompareReport(username, workspaceId, opportunityId, reportId, httpServletResponse);
    }

    /**
     * Locks the report by passing true. This handler and the three below read the workspace first
     * and use the three-argument access check with OPPORTUNITY. lockReport takes reportId before
     * opportunityId, which is the reverse of the other service calls.
     */
    @GetMapping(path = "/compare-reports/{reportId}/lock")
    public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
                                             @PathVariable("id") Integer opportunityId) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
        amendmentOpportunityService.lockReport(reportId, opportunityId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Unlocks the report by passing false to the same lockReport used for locking.
     */
    @GetMapping(path = "/compare-reports/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
                                                @PathVariable("id") Integer opportunityId) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
        amendmentOpportunityService.lockReport(reportId, opportunityId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * Saves review edits and writes IN_PROGRESS. completeReview makes the same call with COMPLETE,
     * so the two endpoints differ only in the status written.
     */
    @PutMapping(path = "/compare-reports/{reportId}/save")
    public ResponseEntity<Void> saveReview(@PathVariable("id") Integer opportunityId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
        amendmentOpportunityService.saveReview(opportunityId, reportId, reviewDTO, ReportStatus.IN_PROGRESS);
        return ResponseEntity.ok().build();
    }

    @PutMapping(path = "/compare-reports/{reportId}/complete")
    public ResponseEntity<Void> completeReview(@PathVariable("id") Integer opportunityId,
                                               @PathVariable("reportId") Integer reportId,
                                               @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
        amendmentOpportunityService.saveReview(opportunityId, reportId, reviewDTO, ReportStatus.COMPLETE);
        return ResponseEntity.ok().build();
    }

}
