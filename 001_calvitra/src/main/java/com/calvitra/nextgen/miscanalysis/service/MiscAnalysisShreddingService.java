/*
 * Ties misc analyses into the generic shredding workflow of the ShreddingService superclass. The
 * overridden hooks supply the entity type, the temp-file prefix and the lock service, and send
 * link creation, report lookups, status updates and paragraph-mode updates to misc-analysis
 * repository methods, always passing the workspace id they receive. Shred reports fetched through
 * these hooks get a criticality summary extracted from their analysis before they are returned. On
 * top of the hooks, the class adds report-name validation and a transactional rename that
 * validates, updates by id and workspace, and then re-reads the report.
 */
package com.calvitra.nextgen.miscanalysis.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingReportRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingRepository;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.shredding.CriticalitySummaryService;
import com.calvitra.nextgen.service.shredding.ParagraphAnalysisService;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Each override below only forwards to a misc-analysis repository or returns a fixed value; the
 * shared shredding logic is inherited.
 */
@Service
public class MiscAnalysisShreddingService extends ShreddingService {

    private final MiscAnalysisShreddingRepository miscAnalysisShreddingRepository;
    private final MiscAnalysisShreddingReportRepository miscAnalysisShreddingReportRepository;
    /**
     * Returned by getReportLockService, so report locking for misc analyses goes through this
     * service.
     */
    private final MiscAnalysisShreddingLockService miscAnalysisShreddingLockService;

    /**
     * Injected by field after construction, unlike the final fields, so it is not available inside
     * the constructor.
     */
    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * Public so other code can recognise misc-analysis temp files; getTempFilePrefix returns this
     * same value.
     */
    public static final String TEMP_FILE_PREFIX = "MiscAnalysis-";

    /**
     * Most arguments go to the superclass in the order its constructor expects. Only the two
     * misc-analysis repositories and the lock service are kept here. criticalitySummaryService and
     * shreddingReportParagraphRepository, used below, are the superclass's fields.
     */
    public MiscAnalysisShreddingService(
            ShreddingReportRepository shreddingReportRepository,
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
            MiscAnalysisShreddingRepository miscAnalysisShreddingRepository,
            MiscAnalysisShreddingReportRepository miscAnalysisShreddingReportRepository,
            IntercomService intercomService,
            WorkspaceActivityService workspaceActivityService,
            MiscAnalysisShreddingLockService miscAnalysisShreddingLockService,
            ContextManagerService contextManagerService,
            ParagraphAnalysisService paragraphAnalysisService,
            CriticalitySummaryService criticalitySummaryService,
            TransactionTemplate transactionTemplate
    ) {
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository,
                nextgenEntityManager, dictionarySearchDocumentService, dictionaryService,
                nextgenDocumentParagraphRepository, shreddingReportParagraphRepository,
                nextgenDocumentCellRepository, shreddingReportCellRepository, dictionarySearchValidator,
                intercomService, workspaceActivityService, contextManagerService, paragraphAnalysisService,
                criticalitySummaryService, transactionTemplate);

        this.miscAnalysisShreddingRepository = miscAnalysisShreddingRepository;
        this.miscAnalysisShreddingReportRepository = miscAnalysisShreddingReportRepository;
        this.miscAnalysisShreddingLockService = miscAnalysisShreddingLockService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.MISC_ANALYSIS;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    /**
     * Records which misc analysis (entityId) a newly created shredding report belongs to.
     */
    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        miscAnalysisShreddingRepository.createLink(entityId, shreddingReportId);
    }

    /**
     * The lookup is scoped by workspace, analysis and report ids. The criticality summary is
     * derived from the loaded report's analysis and set on it each time it is fetched.
     */
    @Override
    protected ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer shredReportId) throws ReportNotFoundException {
        ShredReport shredReport = miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReport(workspaceId, entityId, shredReportId);
        shredReport.setCriticalitySummary(criticalitySummaryService.extractCriticalitySummary(shredReport.getAnalysis()));
        return shredReport;
    }

    /**
     * Applies the same criticality-summary step to every report in the list; an empty list passes
     * through without any extraction calls.
     */
    @Override
    protected List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        List<ShredReport> shredReports = miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReports(workspaceId, entityId);
        shredReports.forEach(shredReport -> shredReport.setCriticalitySummary(criticalitySummaryService.extractCriticalitySummary(shredReport.getAnalysis())));
        return shredReports;
    }

    /**
     * Returns the table pojo as loaded, without the criticality-summary step used for ShredReport.
     */
    @Override
    protected ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer shreddingReportId) {
        return miscAnalysisShreddingReportRepository.fetchMiscAnalysisShreddingReport(workspaceId, entityId, shreddingReportId);
    }

    @Override
    protected LockService getReportLockService() {
        return miscAnalysisShreddingLockService;
    }

    /**
     * Status changes are written through the misc-analysis repository method, which also takes the
     * workspace id.
     */
    @Override
    protected void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId) {
        miscAnalysisShreddingReportRepository.updateMiscAnalysisShreddingStatus(reportId, status, workspaceId);
    }

    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        miscAnalysisShreddingReportRepository.updateMiscAnalysisShreddingIsByParagraph(reportId, isByParagraph, workspaceId);
    }

    /**
     * Uses the shared paragraph repository, but its misc-analysis variant, to write per-paragraph
     * stats in one batch.
     */
    @Override
    protected void batchUpdateParagraphStats(int reportId, Map<Integer, JSONB> paragraphStats, int workspaceId) {
        shreddingReportParagraphRepository.batchUpdateMiscAnalysisParagraphStats(reportId, paragraphStats, workspaceId);
    }

    @Override
    protected Boolean getIsByParagraph(int reportId, int workspaceId) {
        return miscAnalysisShreddingReportRepository.getMiscAnalysisShreddingIsByParagraph(reportId, workspaceId);
    }

    /**
     * Checks the report name format and rejects names already used by another shred report
     * of the same misc analysis in the workspace.
     */
    public void validateReportName(Integer miscAnalysisId, Integer workspaceId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        // Format is checked on the name as given, while the duplicate lookup uses the trimmed
        // name. For example, "Draft " is checked against other reports as "Draft". excludeReportId
        // keeps a report from clashing with its own current name.
        reportNameValidator.validateFormat(name);
        boolean duplicate = miscAnalysisShreddingReportRepository.existsMiscAnalysisShreddingReportName(
                miscAnalysisId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    /**
     * Rolls back on SQLException as well as on unchecked exceptions. The report's own id is passed
     * as the exclusion, so renaming report 12 to its current name passes validation.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ShredReport renameMiscAnalysisShredReport(Integer workspaceId, Integer miscAnalysisId, Integer reportId,
            String newName, String updatedBy) throws ReportNameValidationException, ReportNotFoundException {
        validateReportName(miscAnalysisId, workspaceId, newName, reportId);
        // The stored name is the same trimmed value that the duplicate check used.
        String trimmed = newName.trim();

        int updated = miscAnalysisShreddingReportRepository.updateMiscAnalysisShreddingReportName(
                miscAnalysisId, reportId, workspaceId, trimmed, updatedBy);
        if (updated == 0) {
            // No matching record (or workspace mismatch) - surface as not-found.
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }

        // Re-reads the report after the update so the caller gets its stored state, including the
        // new name.
        return miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReport(workspaceId, miscAnalysisId, reportId);
    }
}
