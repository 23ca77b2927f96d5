/*
 * Supplies the misc-analysis side of the shared amendment (compare-report) flow. Original and
 * revised documents are looked up the same way: the entity must exist, then the document id is
 * mapped through the entity's document links and handed to the inherited resolveDocument. Report
 * reads, updates and deletes go through the amendment repository, scoped to the workspace and
 * username of the current context rather than to caller arguments. Renaming runs
 * validateReportName first, which checks the name's format and then its uniqueness within the
 * entity and workspace, excluding the report being renamed, before the repository update and a
 * re-read.
 */
package com.calvitra.nextgen.service.amendment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.compare.factory.CompareReportFactory;
import com.calvitra.entity.Context;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.CompareReportMapper;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAmendmentRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.service.CompareReportService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MiscAnalysisAmendmentService extends AmendmentService {

    private final MiscAnalysisRepository miscAnalysisRepository;
    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final MiscAnalysisAmendmentRepository miscAnalysisAmendmentRepository;
    /**
     * The same amendmentRepository instance also goes to the superclass; this copy serves the
     * misc-analysis-specific report queries below.
     */
    private final AmendmentRepository amendmentRepository;
    private final MiscAnalysisAmendmentLockService miscAnalysisAmendmentLockService;
    /**
     * Every public report method reads workspace and username from this service's context, so
     * callers cannot pass another workspace.
     */
    private final ContextManagerService contextManagerService;

    /**
     * Field injection runs after the constructor, so reportNameValidator is still null while the
     * constructor runs and must not be used there.
     */
    @Autowired
    private ReportNameValidator reportNameValidator;

    @Autowired
    public MiscAnalysisAmendmentService(ObjectMapper objectMapper,
                                        AmendmentRepository amendmentRepository,
                                        MiscAnalysisAmendmentRepository miscAnalysisAmendmentRepository,
                                        CompareReportFactory compareReportFactory,
                                        MiscAnalysisRepository miscAnalysisRepository,
                                        MiscAnalysisDocsRepository miscAnalysisDocsRepository,
                                        CompareReportService compareReportService,
                                        IntercomService intercomService,
                                        WorkspaceActivityService workspaceActivityService,
                                        MiscAnalysisAmendmentLockService miscAnalysisAmendmentLockService,
                                        ContextManagerService contextManagerService) {
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService,
                intercomService, workspaceActivityService, contextManagerService);
        this.miscAnalysisRepository = miscAnalysisRepository;
        this.miscAnalysisDocsRepository = miscAnalysisDocsRepository;
        this.miscAnalysisAmendmentRepository = miscAnalysisAmendmentRepository;
        this.amendmentRepository = amendmentRepository;
        this.miscAnalysisAmendmentLockService = miscAnalysisAmendmentLockService;
        this.contextManagerService = contextManagerService;
    }

    /**
     * Original and revised documents share one lookup path, so both are checked against the same
     * entity and link rules.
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
     * The existence check comes first, so an unknown entity raises MiscAnalysisNotFoundException
     * before any document lookup is made.
     */
    private NextgenDocument fetchDocument(Integer workspaceId, Integer nextgenEntityId, Integer documentId) {
        if (!miscAnalysisRepository.exists(workspaceId, nextgenEntityId)) {
            throw new MiscAnalysisNotFoundException(workspaceId, nextgenEntityId);
        }
        // A null linkedDocId means documentId is not linked to this entity, and resolveDocument
        // receives an empty Optional together with the raw documentId. Otherwise the linked id is
        // loaded and passed in wrapped.
        Integer linkedDocId = miscAnalysisDocsRepository.getDocumentId(workspaceId, nextgenEntityId, documentId);
        Optional<NextgenDocument> entityScopedDocument = linkedDocId == null
            ? Optional.empty()
            : Optional.of(fetchNextgenDocument(linkedDocId));
        return resolveDocument(workspaceId, entityScopedDocument, documentId);
    }

    /**
     * The checked SQLException is rethrown as an unchecked RuntimeException that keeps the cause,
     * so this call can sit inside the ternary in fetchDocument without a throws clause.
     */
    private NextgenDocument fetchNextgenDocument(Integer documentId) {
        try {
            return this.nextgenDocumentRepository.fetchNextgenDocumentAsDto(documentId);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to fetch document", e);
        }
    }

    @Override
    void createLink(Integer nextgenEntityId, Integer reportId) {
        miscAnalysisAmendmentRepository.createLink(nextgenEntityId, reportId);
    }

    /**
     * The superclass obtains its report lock service through this override, so report locking here
     * uses the misc-analysis lock service.
     */
    @Override
    LockService<ReportLockedException> getReportLockService() {
        return miscAnalysisAmendmentLockService;
    }

    /**
     * The second query argument is always null here. The raw CompareReport rows are turned into
     * summaries by CompareReportMapper before they are returned.
     */
    public List<CompareReportSummary> getReports(Integer nextgenEntityId) {
        Context ctx = this.contextManagerService.getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();
        List<CompareReport> compareReports = amendmentRepository.getMiscAnalysisReports(nextgenEntityId, null, workspaceId, username);
        return CompareReportMapper.toCompareReportSummary(compareReports);
    }

    @Override
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        Context ctx = this.contextManagerService.getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();
        return amendmentRepository.getMiscAnalysisReport(nextgenEntityId, reportId, workspaceId, username);
    }

    /**
     * lockReport runs before the delete inside the same transaction, so a LockedException from it
     * stops the method before anything is deleted.
     */
    @Transactional
    @Override
    public void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException {
        lockReport(reportId, nextgenEntityId, true);
        amendmentRepository.deleteMiscAnalysisReport(nextgenEntityId, reportId);
    }

    @Override
    void updateReport(CompareReport report) throws SQLException {
        Context ctx = this.contextManagerService.getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();
        this.amendmentRepository.updateMiscAnalysisReport(report, workspaceId, username);
    }

    /**
     * Validates the report name format and uniqueness for a misc-analysis amendment.
     *
     * <p>Two checks are performed in order:</p>
     * <ol>
     *   <li>Format, via the report name validator.</li>
     *   <li>Uniqueness — no other report for the same misc-analysis + workspace
     *       may already use the trimmed candidate name.</li>
     * </ol>
     *
     * <p>The {@code excludeReportId} parameter is passed to the repository so that
     * report can be left out of the uniqueness check (used by the rename path).</p>
     *
     * @param miscAnalysisId  the misc-analysis (nextgen entity) id.
     * @param workspaceId     the workspace that owns the entity.
     * @param name            the candidate name to validate.
     * @param excludeReportId the report id to exclude from the uniqueness check.
     * @throws ReportNameValidationException if {@code name} fails validation.
     */
    public void validateReportName(Integer miscAnalysisId,
                                   Integer workspaceId,
                                   String name,
                                   Integer excludeReportId) throws ReportNameValidationException {
        // Format is checked on the name as given. The uniqueness query then uses the trimmed form,
        // so "  Q1 Report " is compared as "Q1 Report".
        reportNameValidator.validateFormat(name);
        boolean duplicate = amendmentRepository.existsMiscAnalysisReportName(
                miscAnalysisId, workspaceId, name.trim(), excludeReportId);
        // The repository only answers yes or no; reportNameValidator.rejectIfDuplicate decides
        // what a duplicate does.
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    /**
     * Renames a misc-analysis amendment report to {@code newName}.
     *
     * <p>Steps performed inside a single transaction:</p>
     * <ol>
     *   <li>Validate {@code newName} using {@link #validateReportName}, passing
     *       {@code reportId} as {@code excludeReportId} so the report's existing
     *       name does not trigger a false duplicate hit.</li>
     *   <li>Update the name via the repository.</li>
     *   <li>Re-read and return the modified {@link CompareReport}.</li>
     * </ol>
     *
     * @param miscAnalysisId the misc-analysis (nextgen entity) id that owns the report.
     * @param reportId       the id of the report to rename.
     * @param newName        the desired name.
     * @return the updated {@link CompareReport}.
     * @throws ReportNameValidationException if {@code newName} fails validation.
     * @throws ReportNotFoundException       if no report row was updated for {@code reportId}.
     * @throws SQLException                  if reading the updated report fails.
     */
    @Transactional(rollbackFor = SQLException.class)
    public CompareReport renameMiscAnalysisReport(Integer miscAnalysisId,
                                                   Integer reportId,
                                                   String newName)
            throws ReportNameValidationException, ReportNotFoundException, SQLException {

        // Workspace and username come from the request context, so the validation, the update and
        // the re-read all use one scope.
        Context ctx = this.contextManagerService.getContext();
        Integer workspaceId = ctx.getWorkspaceId();
        String username = ctx.getUsername();

        // 1. Validate — exclude this report from the duplicate check so a same-name
        //    submission (no-op rename) does not raise a false error.
        validateReportName(miscAnalysisId, workspaceId, newName, reportId);

        // 2. Update — repository returns the number of affected rows.
        int updated = amendmentRepository.updateMiscAnalysisReportName(
                miscAnalysisId, reportId, workspaceId, newName.trim());

        // Zero rows means nothing matched the report id within this entity and workspace, for
        // example a report that belongs to another entity, and this is reported as not found.
        if (updated == 0) {
            throw new ReportNotFoundException(
                    "No amendment report found for reportId: " + reportId);
        }

        // 3. Return the fresh record to the caller.
        return amendmentRepository.getMiscAnalysisReport(miscAnalysisId, reportId, workspaceId, username);
    }
}
