/*
 * Serves amendment compare reports that belong to a proposal by filling in the AmendmentService
 * base with proposal document lookup, proposal-scoped report queries and a proposal lock service.
 * Reads and plain updates take the workspace and username from the current context and pass them
 * to AmendmentRepository's proposal methods. Removal, rename, Excel compare job start, paragraph
 * and status edits, locking and review saving each first assert, by proposal id alone, that the
 * proposal is not archived, then do or delegate the work. Renaming validates the name format,
 * rejects duplicates by trimmed name, updates the row and then rereads the report.
 */
package com.calvitra.nextgen.service.amendment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.compare.factory.CompareReportFactory;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.ComparedParagraphUpdateDTO;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportReview;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.CompareReportMapper;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.amendment.ProposalAmendmentRepository;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AmendmentProposalService extends AmendmentService {

  private final ProposalRepository proposalRepository;
  private final ProposalAmendmentRepository proposalAmendmentRepository;
  private final AmendmentRepository amendmentRepository;
  private final AmendmentProposalLockService amendmentProposalLockService;
  private final ContextManagerService contextManagerService;
  private final ProposalService proposalService;

  /**
   * Injected into the field after construction, unlike the constructor-supplied collaborators, so
   * it is null inside the constructor and usable only once Spring has wired the bean.
   */
  @Autowired
  private ReportNameValidator reportNameValidator;

  @Autowired
  public AmendmentProposalService(
          ObjectMapper objectMapper,
          AmendmentRepository amendmentRepository,
          ProposalAmendmentRepository proposalAmendmentRepository,
          CompareReportFactory compareReportFactory,
          ProposalRepository proposalRepository,
          CompareReportService compareReportService,
          IntercomService intercomService,
          WorkspaceActivityService workspaceActivityService, AmendmentProposalLockService amendmentProposalLockService, ContextManagerService contextManagerService, ProposalService proposalService) {
    // Shared collaborators go to the base class; amendmentRepository and contextManagerService are
    // also kept here because the proposal queries and context lookups below use them directly.
    super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, workspaceActivityService, contextManagerService);
    this.proposalRepository = proposalRepository;
    this.proposalAmendmentRepository = proposalAmendmentRepository;
    this.amendmentRepository = amendmentRepository;
    this.amendmentProposalLockService = amendmentProposalLockService;
    this.contextManagerService = contextManagerService;
    this.proposalService = proposalService;
  }

  /**
   * Original and revised documents share one lookup path; only the document id decides which is
   * returned.
   */
  @Override
  NextgenDocument fetchOriginalDocument(Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId) {
    return fetchDocument(workspaceId, nextgenEntityId, originalDocumentId);
  }

  @Override
  NextgenDocument fetchRevisedDocument(Integer workspaceId, Integer nextgenEntityId, Integer revisedDocumentId) {
    return fetchDocument(workspaceId, nextgenEntityId, revisedDocumentId);
  }

  /**
   * Loads the document through the proposal repository, scoped by workspace and proposal id, and
   * lets the base class's resolveDocument turn the raw result and id into a NextgenDocument.
   */
  private NextgenDocument fetchDocument(Integer workspaceId, Integer nextgenEntityId, Integer documentId) {
    return resolveDocument(workspaceId,
            proposalRepository.getProposalDocument(workspaceId, nextgenEntityId, documentId),
            documentId);
  }

  /**
   * Records the association between the proposal and a report in the proposal amendment link
   * store.
   */
  @Override
  public void createLink(Integer nextgenEntityId, Integer reportId) {
    proposalAmendmentRepository.createProposalAmendmentLink(nextgenEntityId, reportId);
  }

  /**
   * Returns the proposal lock service as a raw LockService, so no specific locked-exception type
   * is fixed at this point.
   */
  @Override
  LockService getReportLockService() {
    return this.amendmentProposalLockService;
  }

  /**
   * Lists the proposal's reports for the current user and workspace and maps them to summaries; no
   * archive check is made because nothing is changed.
   */
  public List<CompareReportSummary> getReports(Integer nextgenEntityId) {
    Context ctx = contextManagerService.getContext();
    String username = ctx.getUsername();
    Integer workspaceId = ctx.getWorkspaceId();
    final List<CompareReport> compareReports = amendmentRepository.getProposalReports(nextgenEntityId, null, workspaceId, username);
    return CompareReportMapper.toCompareReportSummary(compareReports);
  }

  @Override
  public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
    Context ctx = contextManagerService.getContext();
    String username = ctx.getUsername();
    Integer workspaceId = ctx.getWorkspaceId();
    return amendmentRepository.getProposalReport(nextgenEntityId, reportId, workspaceId, username);
  }

  /**
   * Archive check, lock and delete run in that order in one transaction; super.lockReport bypasses
   * this class's override so the archive check is not repeated, and a LockedException from the
   * lock means the delete is never reached.
   */
  @Override
  @Transactional
  public void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException {
    proposalService.assertProposalNotArchived(nextgenEntityId);
    super.lockReport(reportId, nextgenEntityId, true);
    amendmentRepository.deleteProposalReport(nextgenEntityId, reportId);
  }

  /**
   * Writing a report's stored content makes no archive check, unlike the guarded methods in this
   * class.
   */
  @Override
  public void updateReport(CompareReport report) throws SQLException {
    Context ctx = contextManagerService.getContext();
    String username = ctx.getUsername();
    Integer workspaceId = ctx.getWorkspaceId();
    amendmentRepository.updateProposalReport(report, workspaceId, username);
  }

  /**
   * Format is validated before the duplicate lookup, which uses the trimmed name; excludeReportId
   * lets a report keep or re-enter its own name, e.g. renaming report 7 to " Q3 Terms" checks "Q3
   * Terms" while ignoring report 7.
   */
  public void validateReportName(Integer proposalId,
                                 Integer workspaceId,
                                 String name,
                                 Integer excludeReportId) throws ReportNameValidationException {
    reportNameValidator.validateFormat(name);
    boolean duplicate = amendmentRepository.existsProposalReportName(
            proposalId, workspaceId, name.trim(), excludeReportId);
    reportNameValidator.rejectIfDuplicate(duplicate);
  }

  /**
   * rollbackFor is needed because Spring does not roll back on checked exceptions such as
   * SQLException by default.
   */
  @Transactional(rollbackFor = SQLException.class)
  public CompareReport renameProposalReport(
          Integer proposalId, Integer reportId, String newName)
          throws ReportNameValidationException, ReportNotFoundException, SQLException {

    // The archive check needs only the proposal id, so it runs before the context is read and an
    // archived proposal fails without any context lookup.
    proposalService.assertProposalNotArchived(proposalId);

    Context ctx = contextManagerService.getContext();
    Integer workspaceId = ctx.getWorkspaceId();
    String username = ctx.getUsername();

    this.validateReportName(proposalId, workspaceId, newName, reportId);

    // Trimmed again so the stored name matches the value that passed the duplicate check.
    int updated = amendmentRepository.updateProposalReportName(
            proposalId, reportId, workspaceId, newName.trim());

    // Zero affected rows means no matching report exists for this proposal in the workspace, so
    // the caller gets a not-found error rather than a silent no-op.
    if (updated == 0) {
      throw new ReportNotFoundException("No amendment report found for reportId: " + reportId);
    }

    // Rereads the report so the caller sees the stored state with its new name.
    return amendmentRepository.getProposalReport(proposalId, reportId, workspaceId, username);
  }

  @Override
  public JobStoreStatus startCreateExcelCompareJob(HttpServletRequest request, String username,
                                                   Integer workspaceId, Integer nextgenEntityId,
                                                   Integer originalDocumentId, Integer revisedDocumentId, String reportName,
                                                   IntercomEvents intercomEvent, int analysisEvent) {
    // The archive check takes only the proposal id, so the workspaceId argument plays no part in
    // it and only reaches the base job.
    proposalService.assertProposalNotArchived(nextgenEntityId);
    return super.startCreateExcelCompareJob(request, username, workspaceId, nextgenEntityId, originalDocumentId, revisedDocumentId, reportName, intercomEvent, analysisEvent);
  }

  /**
   * Each remaining override runs the archive check before delegating to the base class, so an
   * archived proposal rejects paragraph edits, status changes, locking and review saves.
   */
  @Override
  public void updateReportComparedParagraph(Integer nextgenEntityId, Integer id, Integer sheetIndex, Integer paragraphIndex, ComparedParagraphUpdateDTO comparedParagraphInfoDTO) throws SQLException {
    proposalService.assertProposalNotArchived(nextgenEntityId);
    super.updateReportComparedParagraph(nextgenEntityId, id, sheetIndex, paragraphIndex, comparedParagraphInfoDTO);
  }

  @Override
  public void updateReportStatus(Integer nextgenEntityId, Integer id, ReportStatus status) throws SQLException {
    proposalService.assertProposalNotArchived(nextgenEntityId);
    super.updateReportStatus(nextgenEntityId, id, status);
  }

  @Override
  public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
    proposalService.assertProposalNotArchived(entityId);
    super.lockReport(reportId, entityId, lock);
  }

  @Override
  public void saveReview(int entityId, int reportId, CompareReportReview reviewDTO, ReportStatus status) throws SQLException, ReportException, LockedException {
    proposalService.assertProposalNotArchived(entityId);
    super.saveReview(entityId, reportId, reviewDTO, status);
  }
}
