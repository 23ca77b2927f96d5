/*
 * Serves amendment compare reports that belong to an opportunity by filling in the
 * AmendmentService base with opportunity document lookup, opportunity-scoped report queries and an
 * opportunity lock service. Reads and plain updates take the workspace and username from the
 * current context and pass them to AmendmentRepository's opportunity methods. Removal, rename,
 * Excel compare job start, paragraph and status edits, locking and review saving each first assert
 * that the opportunity is not archived, then do or delegate the work. Renaming validates the name
 * format, rejects duplicates by trimmed name, updates the row and then rereads the report.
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
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.CompareReportMapper;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.amendment.OpportunityAmendmentRepository;
import com.calvitra.nextgen.service.OpportunityService;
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
public class AmendmentOpportunityService extends AmendmentService {

  private final OpportunityRepository opportunityRepository;
  private final OpportunityAmendmentRepository opportunityAmendmentRepository;
  private final AmendmentRepository amendmentRepository;
  private final AmendmentOpportunityLockService amendmentOpportunityLockService;
  private final ContextManagerService contextManagerService;
  private final OpportunityService opportunityService;

  /**
   * Injected into the field after construction, unlike the constructor-supplied collaborators, so
   * it is still null inside the constructor and is only usable from methods once Spring has wired
   * the bean.
   */
  @Autowired
  private ReportNameValidator reportNameValidator;

  @Autowired
  public AmendmentOpportunityService(
          ObjectMapper objectMapper,
          AmendmentRepository amendmentRepository,
          OpportunityAmendmentRepository opportunityAmendmentRepository,
          CompareReportFactory compareReportFactory,
          OpportunityRepository opportunityRepository,
          CompareReportService compareReportService,
          IntercomService intercomService,
          WorkspaceActivityService workspaceActivityService,
          AmendmentOpportunityLockService amendmentOpportunityLockService,
          ContextManagerService contextManagerService,
          OpportunityService opportunityService) {
    // The shared collaborators go to the base class; amendmentRepository and contextManagerService
    // are also kept here because this class's own opportunity queries and context lookups use them
    // directly.
    super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, workspaceActivityService, contextManagerService);
    this.opportunityRepository = opportunityRepository;
    this.opportunityAmendmentRepository = opportunityAmendmentRepository;
    this.amendmentRepository = amendmentRepository;
    this.amendmentOpportunityLockService = amendmentOpportunityLockService;
    this.contextManagerService = contextManagerService;
    this.opportunityService = opportunityService;
  }

  /**
   * Original and revised documents are looked up the same way, so only the document id passed in
   * decides which one comes back.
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
   * Loads the document through the opportunity repository, scoped by workspace and opportunity id,
   * then hands the raw result and the id to the base class's resolveDocument to build the
   * NextgenDocument.
   */
  private NextgenDocument fetchDocument(Integer workspaceId, Integer nextgenEntityId, Integer documentId) {
    return resolveDocument(workspaceId,
            opportunityRepository.getOpportunityDocument(workspaceId, nextgenEntityId, documentId),
            documentId);
  }

  /**
   * Records the association between the opportunity and a report in the opportunity amendment link
   * store.
   */
  @Override
  public void createLink(Integer nextgenEntityId, Integer reportId) {
    opportunityAmendmentRepository.createOpportunityAmendmentLink(nextgenEntityId, reportId);
  }

  /**
   * Supplies the base class locking logic with the opportunity lock service, typed to raise
   * ReportLockedException.
   */
  @Override
  LockService<ReportLockedException> getReportLockService() {
    return this.amendmentOpportunityLockService;
  }

  /**
   * Lists the opportunity's reports for the current user and workspace and reduces them to
   * summaries through CompareReportMapper; no archive check is made because nothing is changed.
   */
  public List<CompareReportSummary> getReports(Integer nextgenEntityId) {
    Context ctx = contextManagerService.getContext();
    String username = ctx.getUsername();
    Integer workspaceId = ctx.getWorkspaceId();
    final List<CompareReport> compareReports = amendmentRepository.getOpportunityReports(nextgenEntityId, null, workspaceId, username);
    return CompareReportMapper.toCompareReportSummary(compareReports);
  }

  /**
   * Nothing but the ids comes from the arguments: the workspace and username bound to the current
   * request decide which report can be found.
   */
  @Override
  public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
    Context ctx = contextManagerService.getContext();
    String username = ctx.getUsername();
    Integer workspaceId = ctx.getWorkspaceId();
    return amendmentRepository.getOpportunityReport(nextgenEntityId, reportId, workspaceId, username);
  }

  /**
   * Archive check, lock and delete run in that order inside one transaction; super.lockReport is
   * called directly so this class's lockReport override does not repeat the archive check, and a
   * LockedException from the lock means the delete is never reached.
   */
  @Override
  @Transactional
  public void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    opportunityService.assertOpportunityNotArchived(workspaceId, nextgenEntityId);
    super.lockReport(reportId, nextgenEntityId, true);
    amendmentRepository.deleteOpportunityReport(nextgenEntityId, reportId);
  }

  /**
   * Unlike the guarded methods below, writing a report's stored content makes no archive check
   * before the repository update.
   */
  @Override
  public void updateReport(CompareReport report) throws SQLException {
    Context ctx = contextManagerService.getContext();
    String username = ctx.getUsername();
    Integer workspaceId = ctx.getWorkspaceId();
    amendmentRepository.updateOpportunityReport(report, workspaceId, username);
  }

  /**
   * Format is checked first, then the trimmed name is tested for a clash among the opportunity's
   * reports; excludeReportId keeps a report from clashing with itself, so renaming report 7 to "
   * Q3 Terms " looks up "Q3 Terms" while ignoring report 7.
   */
  public void validateReportName(Integer opportunityId,
                                 Integer workspaceId,
                                 String name,
                                 Integer excludeReportId) throws ReportNameValidationException {
    reportNameValidator.validateFormat(name);
    boolean duplicate = amendmentRepository.existsOpportunityReportName(
            opportunityId, workspaceId, name.trim(), excludeReportId);
    reportNameValidator.rejectIfDuplicate(duplicate);
  }

  /**
   * SQLException is a checked exception, which Spring does not roll back by default, so
   * rollbackFor is what makes a failed update or reread undo the rename.
   */
  @Transactional(rollbackFor = SQLException.class)
  public CompareReport renameOpportunityReport(
          Integer opportunityId, Integer reportId, String newName)
          throws ReportNameValidationException, ReportNotFoundException, SQLException {

    Context ctx = contextManagerService.getContext();
    int workspaceId = ctx.getWorkspaceId();
    opportunityService.assertOpportunityNotArchived(workspaceId, opportunityId);
    String username = ctx.getUsername();

    this.validateReportName(opportunityId, workspaceId, newName, reportId);

    // The name is trimmed again here so the stored value matches the one that was checked for
    // duplicates.
    int updated = amendmentRepository.updateOpportunityReportName(
            opportunityId, reportId, workspaceId, newName.trim());

    // Zero affected rows means no report with this id belongs to the opportunity in this
    // workspace, so the caller gets an explicit not-found error instead of a silent no-op.
    if (updated == 0) {
      throw new ReportNotFoundException("No amendment report found for reportId: " + reportId);
    }

    // The report is reread after the update so the caller receives the stored state, including the
    // new name.
    return amendmentRepository.getOpportunityReport(opportunityId, reportId, workspaceId, username);
  }


  @Override
  public JobStoreStatus startCreateExcelCompareJob(HttpServletRequest request, String username,
                                                   Integer workspaceId, Integer nextgenEntityId,
                                                   Integer originalDocumentId, Integer revisedDocumentId, String reportName,
                                                   IntercomEvents intercomEvent, int analysisEvent) {
    // The archive check uses the workspaceId argument rather than the request context, so the
    // check and the job run against the same workspace.
    opportunityService.assertOpportunityNotArchived(workspaceId, nextgenEntityId);
    return super.startCreateExcelCompareJob(request, username, workspaceId, nextgenEntityId, originalDocumentId, revisedDocumentId, reportName, intercomEvent, analysisEvent);
  }

  /**
   * Each override from here on guards a base-class write with the archive check and delegates only
   * when it passes, so an archived opportunity rejects paragraph edits, status changes, locking
   * and review saves.
   */
  @Override
  public void updateReportComparedParagraph(Integer nextgenEntityId, Integer id, Integer sheetIndex, Integer paragraphIndex, ComparedParagraphUpdateDTO comparedParagraphInfoDTO) throws SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    opportunityService.assertOpportunityNotArchived(workspaceId, nextgenEntityId);
    super.updateReportComparedParagraph(nextgenEntityId, id, sheetIndex, paragraphIndex, comparedParagraphInfoDTO);
  }

  @Override
  public void updateReportStatus(Integer nextgenEntityId, Integer id, ReportStatus status) throws SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    opportunityService.assertOpportunityNotArchived(workspaceId, nextgenEntityId);
    super.updateReportStatus(nextgenEntityId, id, status);
  }

  @Override
  public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
    super.lockReport(reportId, entityId, lock);
  }

  @Override
  public void saveReview(int entityId, int reportId, CompareReportReview reviewDTO, ReportStatus status) throws SQLException, ReportException, LockedException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
    super.saveReview(entityId, reportId, reviewDTO, status);
  }
}
