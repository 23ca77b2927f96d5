/*
 * Adapts a shared report-shredding workflow to proposals. The parent class calls the protected
 * overrides here as hooks: they supply the entity type, the temp-file prefix, the lock service and
 * proposal-specific repository calls. Each public operation that changes or creates a report first
 * calls proposalService.assertProposalNotArchived on the proposal, so anything it throws stops the
 * parent's work before it starts. Reads add a criticality summary derived from each report's
 * analysis. Renaming checks the name's format and its uniqueness within the proposal and
 * workspace, updates the row, then re-reads the report.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring builds this bean through the constructor below, except reportNameValidator, which is
 * field-injected after construction and is used only inside methods.
 */
@Service
public class ProposalShreddingService extends ShreddingService {
    private final ProposalShreddingRepository proposalShreddingRepository;
    private final ProposalShreddingReportRepository proposalShreddingReportRepository;
    /**
     * Returned by getReportLockService, so the parent's locking logic operates on proposal report
     * locks.
     */
    private final ProposalShreddingLockService proposalShreddingLockService;
    private ProposalService proposalService;
    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * Returned by getTempFilePrefix for the parent's temporary files; it is public so other code
     * can match the same prefix.
     */
    public static final String TEMP_FILE_PREFIX = "Proposal-";

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.PROPOSAL;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    /**
     * Links the proposal to a newly created shredding report row; the parent supplies
     * shreddingReportId after creating that row.
     */
    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        proposalShreddingRepository.createSaveNewProposalShredding(entityId, shreddingReportId);
    }

    /**
     * The repository result has no criticality summary, so one is computed from its analysis
     * before returning. A report that is not found surfaces as ReportNotFoundException from the
     * repository.
     */
    @Override
    protected ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer reportId) throws ReportNotFoundException {
        ShredReport shredReport = this.proposalShreddingReportRepository.fetchProposalShredReport(workspaceId, entityId, reportId);
        shredReport.setCriticalitySummary(criticalitySummaryService.extractCriticalitySummary(shredReport.getAnalysis()));
        return shredReport;
    }

    /**
     * Same enrichment as fetchShredReport, applied in place to each element; an empty list is
     * returned unchanged.
     */
    @Override
    protected List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        List<ShredReport> shredReports = proposalShreddingReportRepository.fetchProposalShredReports(workspaceId, entityId);
        shredReports.forEach(report -> report.setCriticalitySummary(criticalitySummaryService.extractCriticalitySummary(report.getAnalysis())));
        return shredReports;
    }

    /**
     * Returns the stored ShreddingReport record as it is, without the ShredReport DTO or any
     * criticality summary.
     */
    @Override
    protected ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId,  Integer reportId) {
        return this.proposalShreddingReportRepository.fetchProposalShreddingReport(workspaceId, entityId, reportId);
    }


    @Override
    protected LockService getReportLockService() {
        return proposalShreddingLockService;
    }

    /**
     * Status changes are scoped by workspaceId as well as reportId, so a report ID from another
     * workspace does not match.
     */
    @Override
    protected void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId) throws SQLException {
        proposalShreddingReportRepository.updateProposalShreddingStatus(reportId, status, workspaceId);
    }

    /**
     * The map goes from a paragraph ID to that paragraph's analysis JSON; every entry is written
     * in one batch call against this report.
     */
    @Override
    protected void batchUpdateParagraphStats(int reportId, Map<Integer,  JSONB> paragraphAnalysisMap, int workspaceId){
        shreddingReportParagraphRepository.batchUpdateProposalParagraphStats(reportId, paragraphAnalysisMap, workspaceId);
    }

    /**
     * Stores whether the report is organised by paragraph; getIsByParagraph reads the same flag
     * back as a nullable Boolean.
     */
    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        proposalShreddingReportRepository.updateProposalShreddingIsByParagraph(reportId, isByParagraph, workspaceId);
    }

    @Override
    protected Boolean getIsByParagraph(int reportId, int workspaceId) {
        return proposalShreddingReportRepository.getProposalShreddingIsByParagraph(reportId, workspaceId);
    }

    /**
     * Most dependencies are passed straight to the parent constructor; only the four
     * proposal-specific ones are kept in fields here.
     */
    public ProposalShreddingService(ShreddingReportRepository shreddingReportRepository,  DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService, NextgenDocumentRepository nextgenDocumentRepository, NextgenEntityManager nextgenEntityManager, DictionarySearchDocumentService dictionarySearchDocumentService, DictionaryService dictionaryService, NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository, ShreddingReportParagraphRepository shreddingReportParagraphRepository, NextgenDocumentCellRepository nextgenDocumentCellRepository, ShreddingReportCellRepository shreddingReportCellRepository, DictionarySearchValidator dictionarySearchValidator, ProposalShreddingRepository proposalShreddingRepository, ProposalShreddingReportRepository proposalShreddingReportRepository, IntercomService intercomService, WorkspaceActivityService workspaceActivityService, ProposalShreddingLockService proposalShreddingLockService, ContextManagerService contextManagerService, ParagraphAnalysisService paragraphAnalysisService, CriticalitySummaryService criticalitySummaryService, TransactionTemplate transactionTemplate, ProposalService proposalService) {
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository, nextgenEntityManager, dictionarySearchDocumentService, dictionaryService, nextgenDocumentParagraphRepository, shreddingReportParagraphRepository, nextgenDocumentCellRepository, shreddingReportCellRepository, dictionarySearchValidator, intercomService, workspaceActivityService, contextManagerService, paragraphAnalysisService, criticalitySummaryService, transactionTemplate);
        this.proposalShreddingRepository = proposalShreddingRepository;
        this.proposalShreddingReportRepository = proposalShreddingReportRepository;
        this.proposalShreddingLockService = proposalShreddingLockService;
        this.proposalService = proposalService;
    }

    /**
     * The format is checked on the raw name, but the duplicate lookup uses the trimmed name.
     * Because of this, "Draft " and "Draft" count as the same name. excludeReportId leaves one
     * report out of the duplicate search, so a report can keep its own name.
     */
    public void validateReportName(Integer proposalId, Integer workspaceId, String name, Integer excludeReportId) throws ReportNameValidationException {
        reportNameValidator.validateFormat(name);
        boolean isDuplicate = proposalShreddingReportRepository.existsProposalShreddingReportName(proposalId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(isDuplicate);
    }

    /**
     * By default Spring rolls back only on unchecked exceptions; rollbackFor adds the checked
     * SQLException.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ShredReport renameProposalShredReport(Integer workspaceId, Integer proposalId, Integer reportId, String name, String updatedBy) throws ReportNameValidationException, ReportNotFoundException {
        // The archive check runs before validation, so an archived proposal is rejected even when
        // the name is invalid.
        proposalService.assertProposalNotArchived(proposalId);
        // Passing reportId as excludeReportId means renaming report 7 to its current name does not
        // count as a duplicate of report 7 itself.
        validateReportName(proposalId, workspaceId, name, reportId);
        String newName = name.trim();
        // The update is filtered by proposal, report and workspace together, so a reportId
        // belonging to another proposal or workspace updates no rows.
        int updatedRows = proposalShreddingReportRepository.updateProposalShreddingReportName(proposalId, reportId, workspaceId, newName, updatedBy);
        // Zero updated rows is the only signal that the report was missing or out of scope, and it
        // is turned into ReportNotFoundException.
        if (updatedRows == 0) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        // The report is re-read after the update, so the caller gets the stored name and a freshly
        // computed criticality summary.
        return fetchShredReport(workspaceId, proposalId, reportId);
    }

    /**
     * The archive check runs before the parent creates the report or starts any analysis.
     */
    @Override
    public JobStoreStatus createShredReport(HttpServletRequest request, Integer workspaceId, String username, Integer entityId, Integer nextgenDocumentId, Integer dictionaryId, String shredName, IntercomEvents intercomEvent, int analysisEvent) {
        proposalService.assertProposalNotArchived(entityId);
        return super.createShredReport(request, workspaceId, username, entityId, nextgenDocumentId, dictionaryId, shredName, intercomEvent, analysisEvent);
    }

    /**
     * Wraps the parent's stats refresh in a transaction that starts after the archive check
     * passes.
     */
    @Override
    @Transactional
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        proposalService.assertProposalNotArchived(entityId);
        super.refreshStats(workspaceId, entityId, reportId);
    }

    /**
     * The archive check covers the proposal; the parent handles checking and applying
     * newDictionaryId.
     */
    @Override
    @Transactional
    public void changeDictionary(Integer workspaceId, Integer entityId, Integer reportId, Integer newDictionaryId) throws Exception {
        proposalService.assertProposalNotArchived(entityId);
        super.changeDictionary(workspaceId, entityId, reportId, newDictionaryId);
    }

    /**
     * Used for both locking (lock true) and unlocking (lock false); both are refused while the
     * proposal is archived.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        proposalService.assertProposalNotArchived(entityId);
        super.lockReport(reportId, entityId, lock);
    }

    /**
     * Both SQLException and LockedException roll back here, so a review rejected because of a lock
     * leaves no partial paragraph updates.
     */
    @Override
    @Transactional(rollbackFor = {SQLException.class, LockedException.class})
    public void saveReview(int entityId, int reportId, int workspaceId, ReportStatus status, ParagraphUpdateRequest updateRequest) throws SQLException, LockedException {
        proposalService.assertProposalNotArchived(entityId);
        super.saveReview(entityId, reportId, workspaceId, status, updateRequest);
    }

    /**
     * Deletion checks the proposal is not archived, locks the report and then deletes it, in that
     * order.
     */
    @Override
    @Transactional
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        proposalService.assertProposalNotArchived(entityId);
        // Calls the parent's lockReport directly, skipping this class's override and its second
        // archive check. If locking throws LockedException, the delete below never runs.
        super.lockReport(reportId, entityId, true);
        // The delete is keyed by reportId alone; its proposal scope relies on the lock call above,
        // which received entityId.
        shreddingReportRepository.deleteShredReport(reportId);
    }
}
