/*
 * Adapts the generic shredding workflow in ShreddingService to opportunities. The base class
 * drives report creation, stats refresh, dictionary changes, locking and review, and calls the
 * overrides here to reach the opportunity-specific repositories and the opportunity lock service.
 * The two report fetches that return ShredReport DTOs attach a criticality summary derived from
 * each report's stored analysis. Every public method that changes a report first asserts that the
 * opportunity is not archived and only then runs its own or the inherited logic. Renaming checks
 * the name's format and its uniqueness among the opportunity's reports, updates the row, then
 * re-reads the report so callers get the stored state.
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
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.OpportunityService;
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
 * Spring registers this as a bean, and the base class uses the hooks below to pick the opportunity
 * variant of each query.
 */
@Service
public class OpportunityShreddingService extends ShreddingService {

    /**
     * Holds the link rows that tie an opportunity to a shredding report.
     */
    private final OpportunityShreddingRepository opportunityShreddingRepository;
    /**
     * Reads and updates the opportunity's shred reports, their status, their by-paragraph flag and
     * their names, always scoped by workspace.
     */
    private final OpportunityShreddingReportRepository opportunityShreddingReportRepository;
    private final OpportunityShreddingLockService opportunityShreddingLockService;
    private final OpportunityService opportunityService;

    /**
     * Injected into the field rather than through the constructor, so it stays null until Spring
     * finishes injection and cannot be used during construction.
     */
    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * Returned by getTempFilePrefix.
     */
    public static final String TEMP_FILE_PREFIX = "Opportunity-";

    public OpportunityShreddingService(ShreddingReportRepository shreddingReportRepository,
                                        DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService,
                                        NextgenDocumentRepository nextgenDocumentRepository,
                                        NextgenEntityManager nextgenEntityManager,
                                        DictionarySearchDocumentService dictionarySearchDocumentService,
                                        DictionaryService dictionaryService,
                                        NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository,
                                        ShreddingReportParagraphRepository shreddingReportParagraphRepository,
                                        NextgenDocumentCellRepository nextgenDocumentCellRepository,
                                        ShreddingReportCellRepository shreddingReportCellRepository,
                                        DictionarySearchValidator dictionarySearchValidator,
                                        OpportunityShreddingRepository opportunityShreddingRepository,
                                        OpportunityShreddingReportRepository opportunityShreddingReportRepository,
                                        IntercomService intercomService,
                                        WorkspaceActivityService workspaceActivityService,
                                        OpportunityShreddingLockService opportunityShreddingLockService,
                                        ContextManagerService contextManagerService,
                                        ParagraphAnalysisService paragraphAnalysisService,
                                        CriticalitySummaryService criticalitySummaryService,
                                        TransactionTemplate transactionTemplate,
                                        OpportunityService opportunityService) {
        // The shared collaborators go to the base class; shreddingReportRepository,
        // criticalitySummaryService and contextManagerService, used later in this class, are
        // inherited from it.
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository,
                nextgenEntityManager, dictionarySearchDocumentService, dictionaryService, nextgenDocumentParagraphRepository,
                shreddingReportParagraphRepository, nextgenDocumentCellRepository, shreddingReportCellRepository,
                dictionarySearchValidator, intercomService, workspaceActivityService, contextManagerService, paragraphAnalysisService,
                criticalitySummaryService, transactionTemplate);
        this.opportunityShreddingRepository = opportunityShreddingRepository;
        this.opportunityShreddingReportRepository = opportunityShreddingReportRepository;
        this.opportunityShreddingLockService = opportunityShreddingLockService;
        this.opportunityService = opportunityService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.OPPORTUNITY;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        // Records that the new shredding report belongs to this opportunity.
        opportunityShreddingRepository.createSaveNewOpportunityShredding(entityId, shreddingReportId);
    }

    @Override
    protected ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer shredReportId) throws ReportNotFoundException {
        // The criticality summary is not read from storage; it is derived from the report's
        // analysis on every fetch, so it always matches the current analysis.
        ShredReport shredReport = opportunityShreddingReportRepository.fetchOpportunityShredReport(workspaceId, entityId, shredReportId);
        shredReport.setCriticalitySummary(criticalitySummaryService.extractCriticalitySummary(shredReport.getAnalysis()));
        return shredReport;
    }

    @Override
    protected List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        List<ShredReport> shredReports = opportunityShreddingReportRepository.fetchOpportunityShredReports(workspaceId, entityId);
        // Each report in the list gets its own derived summary; an empty list is returned
        // unchanged.
        shredReports.forEach(shredReport ->
            shredReport.setCriticalitySummary(criticalitySummaryService.extractCriticalitySummary(shredReport.getAnalysis()))
        );
        return shredReports;
    }

    @Override
    protected ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer shreddingReportId) {
        // Returns the raw ShreddingReport row, which carries no derived criticality summary,
        // unlike the ShredReport fetches above.
        return opportunityShreddingReportRepository.fetchOpportunityShreddingReport(workspaceId, entityId, shreddingReportId);
    }

    @Override
    protected LockService getReportLockService() {
        return opportunityShreddingLockService;
    }

    @Override
    protected void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId) {
        // The workspace id is passed along so the update stays within the caller's workspace.
        opportunityShreddingReportRepository.updateOpportunityShreddingStatus(reportId, status, workspaceId);
    }

    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        opportunityShreddingReportRepository.updateOpportunityShreddingIsByParagraph(reportId, isByParagraph, workspaceId);
    }

    @Override
    protected void batchUpdateParagraphStats(int reportId, Map<Integer, JSONB> paragraphStats, int workspaceId) {
        // Uses the paragraph repository shared with the base class but calls its
        // opportunity-specific batch method, passing the whole map in one call.
        shreddingReportParagraphRepository.batchUpdateOpportunityParagraphStats(reportId, paragraphStats, workspaceId);
    }

    @Override
    protected Boolean getIsByParagraph(int reportId, int workspaceId) {
        return opportunityShreddingReportRepository.getOpportunityShreddingIsByParagraph(reportId, workspaceId);
    }

    /**
     * The raw name goes to the format check, but the uniqueness query uses the trimmed name, so
     * "Plan" and " Plan " count as the same name; excludeReportId lets a rename keep its current
     * name without clashing with itself.
     */
    public void validateReportName(Integer opportunityId, Integer workspaceId, String name, Integer excludeReportId) throws ReportNameValidationException {
        reportNameValidator.validateFormat(name);
        String trimmed = name.trim();
        boolean duplicate = opportunityShreddingReportRepository.existsOpportunityShreddingReportName(opportunityId, workspaceId, trimmed, excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    @Transactional(rollbackFor = SQLException.class)
    public ShredReport renameOpportunityShredReport(Integer workspaceId, Integer opportunityId,
                           Integer reportId, String newName, String updatedBy)
            throws ReportNameValidationException, ReportNotFoundException {
        // The archived check runs before any name validation, so an archived opportunity is
        // rejected whatever name is supplied.
        opportunityService.assertOpportunityNotArchived(workspaceId, opportunityId);
        validateReportName(opportunityId, workspaceId, newName, reportId);
        // validateReportName does not return the trimmed value, so it is trimmed again here to
        // store exactly the value that was checked for duplicates.
        String trimmed = newName.trim();
        int updated = opportunityShreddingReportRepository.updateOpportunityShreddingReportName(opportunityId, reportId, workspaceId, trimmed, updatedBy);
        // Zero updated rows means no report matched this opportunity, report id and workspace
        // together, for example a report id that belongs to another opportunity.
        if (updated == 0) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        // Re-reading returns the stored name along with a freshly derived criticality summary.
        return fetchShredReport(workspaceId, opportunityId, reportId);
    }

    @Override
    public JobStoreStatus createShredReport(HttpServletRequest request, Integer workspaceId, String username,
                                             Integer entityId, Integer nextgenDocumentId, Integer dictionaryId, String shredName,
                                             IntercomEvents intercomEvent, int analysisEvent) {
        // Creation is refused for archived opportunities before the base class starts any work.
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        return super.createShredReport(request, workspaceId, username, entityId, nextgenDocumentId,
                                        dictionaryId, shredName, intercomEvent, analysisEvent);
    }

    @Override
    @Transactional
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.refreshStats(workspaceId, entityId, reportId);
    }

    @Override
    @Transactional
    public void changeDictionary(Integer workspaceId, Integer entityId, Integer reportId, Integer dictionaryId) throws Exception {
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.changeDictionary(workspaceId, entityId, reportId, dictionaryId);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        // lockReport has no workspace parameter, so the workspace comes from the current request
        // context and is then used for the archived check.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.lockReport(reportId, entityId, lock);
    }

    @Override
    @Transactional(rollbackFor = {SQLException.class, LockedException.class})
    public void saveReview(int entityId, int reportId, int workspaceId, ReportStatus status, ParagraphUpdateRequest updateRequest) throws SQLException, LockedException {
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.saveReview(entityId, reportId, workspaceId, status, updateRequest);
    }

    @Override
    @Transactional
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        // As in lockReport, the workspace is taken from the request context because the method
        // signature carries none.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        // Calls the base lockReport directly, which skips this class's override and its second
        // archived check, and locks the report before it is deleted; if the base lock step throws
        // LockedException, the deletion below is not reached.
        super.lockReport(reportId, entityId, true);
        // The delete uses only the report id, so the workspace and opportunity scoping comes from
        // the checks and the lock step above.
        shreddingReportRepository.deleteShredReport(reportId);
    }
}
