/*
 * Specialises the shared acronym report workflow for reports that belong to proposals. The base
 * class drives creation, reading, regeneration, updating and deletion. It calls back into the
 * hooks here for the entity type, the proposal-to-report link, repository reads and writes, lock
 * handling and analytics. The public create, update and delete overrides first assert that the
 * proposal is not archived, then hand off to the base implementation. Renaming is handled only
 * here: the name is checked for format and for duplicates within the proposal, written trimmed,
 * then read back.
 */
package com.calvitra.nextgen.service.acronym;

import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.acronym.service.AcronymService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.repository.acronym.ProposalAcronymRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.impl.acronym.AcronymExcelReport;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.settings.repository.AcronymIgnoreListRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AcronymReportService extends BaseAcronymReportService {

    private final ProposalAcronymRepository proposalAcronymRepository;
    private final AcronymReportLockService acronymReportLockService;
    private final ProposalService proposalService;

    /**
     * Field-injected rather than constructor-injected, so it is still null while the constructor
     * runs and must not be used there.
     */
    @Autowired
    private ReportNameValidator reportNameValidator;

    public AcronymReportService(ContextManagerService contextManagerService,
                                AcronymReportRepository acronymReportRepository,
                                AcronymService acronymService,
                                NextgenDocumentRepository nextgenDocumentRepository,
                                NextgenEntityManager nextgenEntityManager,
                                IntercomService intercomService,
                                WorkspaceActivityService workspaceActivityService,
                                AcronymIgnoreListRepository acronymIgnoreListRepository,
                                AcronymExcelReport acronymExcelReport,
                                ProposalAcronymRepository proposalAcronymRepository,
                                AcronymReportLockService acronymReportLockService,
                                ProposalService proposalService) {
        super(contextManagerService, acronymReportRepository, acronymService, nextgenDocumentRepository,
                nextgenEntityManager, intercomService, workspaceActivityService, acronymIgnoreListRepository,
                acronymExcelReport);
        this.proposalAcronymRepository = proposalAcronymRepository;
        this.acronymReportLockService = acronymReportLockService;
        this.proposalService = proposalService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.PROPOSAL;
    }

    @Override
    protected void createEntityAcronymLink(Integer entityId, Integer acronymReportId) throws SQLException {
        proposalAcronymRepository.saveProposalAcronymLookup(entityId, acronymReportId);
    }

    @Override
    protected NextgenAcronymReport fetchReport(Integer workspaceId, Integer entityId, Integer reportId) {
        return acronymReportRepository.getReport(entityId, reportId, workspaceId);
    }

    @Override
    protected String fetchReportIgnoreHash(Integer workspaceId, Integer entityId, Integer reportId) {
        return acronymReportRepository.getReportIgnoreHash(entityId, reportId, workspaceId);
    }

    @Override
    protected List<NextgenAcronymReportSummary> fetchReports(Integer workspaceId, Integer entityId) {
        return acronymReportRepository.getReports(entityId, workspaceId);
    }

    @Override
    protected void deleteEntityReport(Integer entityId, Integer acronymReportId, Integer workspaceId) throws SQLException {
        acronymReportRepository.deleteReport(entityId, acronymReportId, workspaceId);
    }

    @Override
    protected LockService<?> getLockService() {
        return acronymReportLockService;
    }

    @Override
    protected void verifyLockOwnership(NextgenAcronymReport report, String username) throws LockedException {
        acronymReportLockService.verifyLockOwnership(report, username);
    }

    @Override
    protected NextgenAcronymReport regenerateEntityReport(Integer acronymReportId, AcronymReport acronymReport,
                                                          String ignoreListHash, String username,
                                                          Integer workspaceId) throws SQLException {
        return acronymReportRepository.regenerateReport(acronymReportId, acronymReport, ignoreListHash, username,
                workspaceId);
    }

    @Override
    protected NextgenAcronymReport updateEntityReportCriticalities(AcronymReport acronymReport, Integer acronymReportId,
                                                                   Integer workspaceId,
                                                                   ReportStatus status) throws SQLException {
        return acronymReportRepository.updateReportCriticalities(acronymReport, acronymReportId, workspaceId, status);
    }

    @Override
    protected void sendAnalyticsEvents(String username, Integer workspaceId) throws SQLException {
        intercomService.sendUserEvent(username, IntercomEvents.ACRONYM_PROPOSAL.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 124);
    }

    /**
     * Format is checked first. The duplicate query then uses the trimmed name and skips
     * excludeReportId, so a report being renamed does not clash with itself. A null name reaching
     * name.trim() would throw NullPointerException unless validateFormat has already thrown.
     */
    public void validateReportName(Integer proposalId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        reportNameValidator.validateFormat(name);
        boolean duplicate = acronymReportRepository.existsProposalReportName(proposalId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    /**
     * The archived check runs before any validation or write. Passing reportId as excludeReportId
     * lets a report keep its own name. For example, renaming "Draft" to " Draft " trims to "Draft"
     * and is not counted as a duplicate of itself.
     */
    @Transactional(rollbackFor = SQLException.class)
    public NextgenAcronymReport renameAcronymReport(Integer proposalId, Integer reportId, String newName)
            throws ReportNameValidationException, ReportNotFoundException {
        proposalService.assertProposalNotArchived(proposalId);
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        validateReportName(proposalId, newName, reportId);
        // The trimmed name is stored, matching the value used in the duplicate check.
        int updated = acronymReportRepository.updateProposalReportName(proposalId, reportId, workspaceId,
                newName.trim(), username);
        // Zero updated rows means no report matched this proposal, report and workspace together.
        // That case is reported as not found instead of being returned silently.
        if (updated == 0) {
            throw new ReportNotFoundException("No acronym report found for reportId: " + reportId);
        }
        // Re-reads the row so the caller gets the stored state after the rename.
        return acronymReportRepository.getReport(proposalId, reportId, workspaceId);
    }

    /**
     * The archived check runs before the base workflow, so if it throws, no report creation starts
     * for that proposal.
     */
    @Override
    @Transactional
    public JobStoreStatus createAcronymReport(HttpServletRequest request, Integer entityId,
                                              Integer nextgenDocumentId, String reportName) {
        proposalService.assertProposalNotArchived(entityId);
        return super.createAcronymReport(request, entityId, nextgenDocumentId, reportName);
    }

    @Override
    public NextgenAcronymReport updateAcronymReport(Integer entityId, Integer acronymReportId,
                                                    AcronymUpdateRequest updateRequest,
                                                    ReportStatus status) throws SQLException, LockedException {
        // Updates on archived proposals are stopped here, before the base class touches locks or
        // the repository.
        proposalService.assertProposalNotArchived(entityId);
        return super.updateAcronymReport(entityId, acronymReportId, updateRequest, status);
    }

    @Override
    public void deleteAcronymReport(Integer entityId, Integer acronymReportId) throws SQLException, LockedException {
        // Deletion is blocked for archived proposals in the same way, before the base class checks
        // locks or deletes.
        proposalService.assertProposalNotArchived(entityId);
        super.deleteAcronymReport(entityId, acronymReportId);
    }
}
