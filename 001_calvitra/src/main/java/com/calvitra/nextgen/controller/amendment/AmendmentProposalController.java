/*
 * Serves the REST endpoints for compare reports that belong to a proposal, with the same routes
 * and call order as the opportunity controller. Most handlers check access with
 * validateProposalAccess on the proposal id. The lock, unlock, save and complete handlers instead
 * read the workspace from the context and call validateNextgenEntityAccess with PROPOSAL. Then the
 * request goes to AmendmentProposalService. Job-starting endpoints answer 202 with a
 * JobStoreStatus, and the rest answer 200.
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
import com.calvitra.nextgen.service.amendment.AmendmentProposalService;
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
 * Every route is nested under the proposal id, so {id} below always means the proposal. The final
 * fields are injected through the Lombok-generated constructor.
 */
@RestController
@RequestMapping("/nextgen/amendments/proposal/{id}")
@RequiredArgsConstructor
public class AmendmentProposalController {

	private final AmendmentProposalService amendmentProposalService;
	private final NextgenEntityManager nextgenEntityManager;
	private final ContextManagerService contextManagerService;

	/**
	 * Starts an asynchronous comparison of two documents, but only after validateProposalAccess
	 * and validateReportName both return. The required query parameters are enforced by Spring, so
	 * reportName is never null when trim() runs.
	 */
	@PostMapping("/compare-reports")
	public ResponseEntity<JobStoreStatus> report(@PathVariable("id") Integer proposalId,
						   @RequestParam Integer originalDocumentId,
		                   @RequestParam Integer revisedDocumentId,
		                   @RequestParam String reportName,
		                   HttpServletRequest request) throws ReportNameValidationException {
		nextgenEntityManager.validateProposalAccess(proposalId);
		String username = contextManagerService.getContext().getUsername();
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		amendmentProposalService.validateReportName(proposalId, workspaceId, reportName, null);
		// AMENDMENT_HANDLING_PROPOSAL and 116 are passed through unchanged, where the opportunity
		// controller passes its own event and 115. The name is validated as sent and stored
		// trimmed.
		JobStoreStatus compareStatus = amendmentProposalService.createCompareReport(request, username, workspaceId, proposalId, originalDocumentId,
					revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_PROPOSAL, 116);
		return ResponseEntity.accepted().body(compareStatus);
	}

	/**
	 * Renames one report from the JSON body and returns the updated report with 200. No name
	 * validation happens in this method, so the declared ReportNameValidationException comes from
	 * renameProposalReport or the access check.
	 */
	@PutMapping("/compare-reports/{reportId}/name")
	public ResponseEntity<CompareReport> renameReport(@PathVariable("id") Integer proposalId,
													  @PathVariable("reportId") Integer reportId,
													  @RequestBody RenameReportRequest renameRequest)
			throws SQLException, ReportNameValidationException, ReportNotFoundException {
		nextgenEntityManager.validateProposalAccess(proposalId);

		CompareReport updated = amendmentProposalService.renameProposalReport(proposalId, reportId, renameRequest.getName());
		return ResponseEntity.ok(updated);
	}

	/**
	 * Runs the same checks as report creation, in the same order, before starting a job that
	 * builds an Excel comparison.
	 */
	@PostMapping("/compare-excel")
	public ResponseEntity<JobStoreStatus> startCreateCompareExcelJob(@PathVariable("id") Integer proposalId,
													  @RequestParam Integer originalDocumentId,
													  @RequestParam Integer revisedDocumentId,
													  @RequestParam String reportName,
													  HttpServletRequest request) throws ReportNameValidationException {
		nextgenEntityManager.validateProposalAccess(proposalId);
		String username = contextManagerService.getContext().getUsername();
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		amendmentProposalService.validateReportName(proposalId, workspaceId, reportName, null);
		JobStoreStatus jobStoreStatus = amendmentProposalService.startCreateExcelCompareJob(request, username, workspaceId, proposalId, originalDocumentId,
					revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_PROPOSAL, 116);
		return ResponseEntity.accepted().body(jobStoreStatus);
	}

	/**
	 * Starts a background Excel export for an existing report through a GET request. It declares
	 * no checked exceptions, unlike the opportunity version.
	 */
	@GetMapping("/compare-excel/{reportId}")
	public ResponseEntity<JobStoreStatus> startExportCompareExcelJob(@PathVariable("id") Integer proposalId,
																	 @PathVariable("reportId") Integer reportId,
																	 HttpServletRequest request) {
		nextgenEntityManager.validateProposalAccess(proposalId);
		String username = contextManagerService.getContext().getUsername();
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		JobStoreStatus jobStoreStatus = amendmentProposalService.startExportCompareExcelJob(request, username, workspaceId,
					proposalId, reportId);
		return ResponseEntity.accepted().body(jobStoreStatus);
	}

	/**
	 * Returns the report summaries for the proposal with 200.
	 */
	@GetMapping("/compare-reports")
	public ResponseEntity<List<CompareReportSummary>> reports(@PathVariable("id") Integer proposalId) {
		nextgenEntityManager.validateProposalAccess(proposalId);

		return ResponseEntity.ok().body(amendmentProposalService.getReports(proposalId));
	}

	/**
	 * Overloads the Java name report; Spring distinguishes the two handlers by method and path.
	 */
	@GetMapping("/compare-reports/{reportId}")
	public ResponseEntity<CompareReport> report(@PathVariable("id") Integer proposalId,
												@PathVariable("reportId") Integer reportId) throws SQLException {
		nextgenEntityManager.validateProposalAccess(proposalId);

		return ResponseEntity.ok().body(amendmentProposalService.getReport(proposalId, reportId));
	}

	/**
	 * Deletes a report. Any LockedException or SQLException from the calls below is not caught and
	 * propagates to the caller.
	 */
	@DeleteMapping("/compare-reports/{reportId}")
	public ResponseEntity<String> remove(@PathVariable("id") Integer proposalId,
										 @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
		nextgenEntityManager.validateProposalAccess(proposalId);

		amendmentProposalService.removeReport(proposalId, reportId);
		return ResponseEntity.ok().build();
	}

    /**
     * reportId is a primitive int here, unlike in the other handlers. The path segment is always
     * present on this route, so it cannot be null, and a non-numeric segment fails conversion
     * before the method runs.
     */
    @PutMapping("/compare-reports/{reportId}/sheet/{sheetIndex}/paragraph/{paragraphIndex}")
	public ResponseEntity<Void> updateReportComparedParagraph(@PathVariable("id") Integer proposalId,
                                                              @PathVariable("reportId") int reportId ,
                                                              @PathVariable("sheetIndex") Integer sheetIndex,
                                                              @PathVariable("paragraphIndex") Integer paragraphIndex,
                                                              @RequestBody ComparedParagraphUpdateDTO comparedParagraphInfo) throws SQLException {
		nextgenEntityManager.validateProposalAccess(proposalId);
		amendmentProposalService.updateReportComparedParagraph(proposalId, reportId, sheetIndex,
                paragraphIndex, comparedParagraphInfo);

		return ResponseEntity.ok().build();
	}

    /**
     * The unannotated status is bound from a request parameter named status by enum constant name.
     * It is null when the parameter is omitted.
     */
    @PutMapping("/compare-reports/{reportId}/status")
    public ResponseEntity<Void> updateReportStatus(@PathVariable("id") Integer proposalId,
                                                   @PathVariable("reportId") Integer reportId, ReportStatus status) throws SQLException {
        nextgenEntityManager.validateProposalAccess(proposalId);

        amendmentProposalService.updateReportStatus(proposalId, reportId, status);

        return ResponseEntity.ok().build();
    }

	/**
	 * Writes the export directly to the servlet response, so it returns void.
	 */
	@GetMapping(path = "/compare-reports/{reportId}/export")
	public void generateReport(@PathVariable("id") Integer proposalId,
			@PathVariable("reportId") Integer reportId,
			HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
		nextgenEntityManager.validateProposalAccess(proposalId);
		String username = contextManagerService.getContext().getUsername();
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		amendmentProposalService.exportCompareReport(username, workspaceId, proposalId, reportId, httpServletResponse);
	}

	/**
	 * Locks the report by passing true. Note that the service takes reportId first and proposalId
	 * second.
	 */
	@GetMapping(path = "/compare-reports/{reportId}/lock")
	public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
												@PathVariable("id") Integer proposalId) throws SQLException, LockedException {
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
		amendmentProposalService.lockReport(reportId, proposalId, true);
		return ResponseEntity.ok().build();
	}

	/**
	 * Unlocks the report by passing false to the same lockReport method.
	 */
	@GetMapping(path = "/compare-reports/{reportId}/unlock")
	public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
											   @PathVariable("id") Integer proposalId) throws SQLException, LockedException {
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
		amendmentProposalService.lockReport(reportId, proposalId, false);
		return ResponseEntity.ok().build();
	}

	/**
	 * Persists the review and writes IN_PROGRESS. completeReview below is identical except that it
	 * writes COMPLETE.
	 */
	@PutMapping(path = "/compare-reports/{reportId}/save")
	public ResponseEntity<Void> saveReview(@PathVariable("id") Integer proposalId,
										   @PathVariable("reportId") Integer reportId,
										   @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
		amendmentProposalService.saveReview(proposalId, reportId, reviewDTO, ReportStatus.IN_PROGRESS);
		return ResponseEntity.ok().build();
	}

	@PutMapping(path = "/compare-reports/{reportId}/complete")
	public ResponseEntity<Void> completeReview(@PathVariable("id") Integer proposalId,
											   @PathVariable("reportId") Integer reportId,
											   @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
		amendmentProposalService.saveReview(proposalId, reportId, reviewDTO, ReportStatus.COMPLETE);
		return ResponseEntity.ok().build();
	}

}
