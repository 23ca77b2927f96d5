/*
 * Implements the acronym-report workflow shared by all entity types and leaves storage, linking,
 * locking and analytics to subclass hooks. createAcronymReport builds a report on a worker thread
 * and reports progress through an async job. getAcronymReport compares the workspace's current
 * ignore-list hash with the one stored for the report; when they differ, it regenerates and merges
 * the report before returning it. updateAcronymReport and deleteAcronymReport check the report's
 * lock first, and exportAcronymReport writes whatever getAcronymReport returns to a workbook. The
 * current Context supplies the username and workspace for every call.
 */
package com.calvitra.nextgen.service.acronym;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.acronym.service.AcronymService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.entity.Context;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.AcronymReportUtils;
import com.calvitra.report.excel.impl.acronym.AcronymExcelReport;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.settings.repository.AcronymIgnoreListRepository;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * The acronym-report workflow of an entity: a report lists the acronyms of one of the entity's
 * documents (leaving out the workspace's ignore list) and is made again, keeping the review of
 * unchanged rows, when the ignore list has changed since. Subclasses bind it to their entity.
 */
@Slf4j
public abstract class BaseAcronymReportService {

    protected final ContextManagerService contextManagerService;
    protected final AcronymReportRepository acronymReportRepository;
    protected final AcronymService acronymService;
    protected final NextgenDocumentRepository nextgenDocumentRepository;
    protected final NextgenEntityManager nextgenEntityManager;
    protected final IntercomService intercomService;
    protected final WorkspaceActivityService workspaceActivityService;
    protected final AcronymIgnoreListRepository acronymIgnoreListRepository;
    protected final AcronymExcelReport acronymExcelReport;

    protected BaseAcronymReportService(ContextManagerService contextManagerService, AcronymReportRepository acronymReportRepository,
                                       AcronymService acronymService, NextgenDocumentRepository nextgenDocumentRepository,
                                       NextgenEntityManager nextgenEntityManager, IntercomService intercomService,
                                       WorkspaceActivityService workspaceActivityService,
                                       AcronymIgnoreListRepository acronymIgnoreListRepository, AcronymExcelReport acronymExcelReport) {
        this.contextManagerService = contextManagerService;
        this.acronymReportRepository = acronymReportRepository;
        this.acronymService = acronymService;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
        this.nextgenEntityManager = nextgenEntityManager;
        this.intercomService = intercomService;
        this.workspaceActivityService = workspaceActivityService;
        this.acronymIgnoreListRepository = acronymIgnoreListRepository;
        this.acronymExcelReport = acronymExcelReport;
    }

    /**
     * This entity type is passed to validateNextgenEntityAccess before any report work, so each
     * subclass checks access against its own kind of entity.
     */
    protected abstract EntityTypeEnum getEntityType();

    protected abstract void createEntityAcronymLink(Integer entityId, Integer acronymReportId) throws SQLException;

    protected abstract NextgenAcronymReport fetchReport(Integer workspaceId, Integer entityId, Integer reportId);

    /**
     * Returns the ignore-list hash stored when the report was last made; getAcronymReport compares
     * it with the workspace's current hash.
     */
    protected abstract String fetchReportIgnoreHash(Integer workspaceId, Integer entityId, Integer reportId);

    protected abstract List<NextgenAcronymReportSummary> fetchReports(Integer workspaceId, Integer entityId);

    protected abstract void deleteEntityReport(Integer entityId, Integer acronymReportId, Integer workspaceId) throws SQLException;

    protected abstract LockService<?> getLockService();

    protected abstract void verifyLockOwnership(NextgenAcronymReport report, String username) throws LockedException;

    /**
     * Persists the merged report together with the current hash, so the next read finds the two
     * hashes equal and skips regeneration.
     */
    protected abstract NextgenAcronymReport regenerateEntityReport(Integer acronymReportId, AcronymReport acronymReport,
                                                                   String ignoreListHash, String username, Integer workspaceId)
            throws SQLException;

    protected abstract NextgenAcronymReport updateEntityReportCriticalities(AcronymReport acronymReport, Integer acronymReportId,
                                                                            Integer workspaceId, ReportStatus status) throws SQLException;

    protected abstract void sendAnalyticsEvents(String username, Integer workspaceId) throws SQLException;

    /** Queues a job that makes the report of the entity's document; the job ends with the report's id under "reportId". */
    public JobStoreStatus createAcronymReport(HttpServletRequest request, Integer entityId, Integer nextgenDocumentId, String reportName) {
        final Context context = contextManagerService.getContext();
        final String username = context.getUsername();
        final Integer workspaceId = context.getWorkspaceId();
        // The job store is read from a servlet-context attribute; the request itself is not used
        // once this method returns.
        final AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        final AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        // Username and workspace are captured on the request thread above, and the context is set
        // up again inside the task, because the task runs later on a pool thread.
        WorkerThreadPool.runTask(() -> {
            try {
                // RUNNING is stored before any work starts, so anyone polling can tell a started
                // job from a queued one.
                job.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(job);
                contextManagerService.initContext(username);
                nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, getEntityType());
                // Its return value is not kept; if it throws, the catch below marks the job failed
                // before any report is created.
                nextgenDocumentRepository.fetchNextgenDocument(nextgenDocumentId);
                final AcronymReport report = acronymService.generateReport(nextgenDocumentId, acronymIgnoreListRepository.getIgnoreList(workspaceId));
                // The name is trimmed, and the ignore-list hash is stored with the report so
                // getAcronymReport can later tell whether the list has changed. A null name throws
                // here and fails the job.
                final Integer reportId = acronymReportRepository.createReport(reportName.trim(), nextgenDocumentId, username, report,
                        acronymIgnoreListRepository.getIgnoreListHash(workspaceId));
                // Linking comes after creation because it needs the new report id.
                createEntityAcronymLink(entityId, reportId);
                sendAnalyticsEvents(username, workspaceId);
                // Completes the job with the report id, which the caller reads under reportId.
                AsyncJobHelper.updateCompletedJobWithReport(jobStore, job, reportId);
            } catch (Exception e) {
                // Any failure, including a refused access check, is logged and only marks the job
                // failed; the caller never sees the exception.
                log.error(e.getMessage(), e);
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });
        // Returns at once with QUEUED, whatever the task does later.
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    public List<NextgenAcronymReportSummary> getAcronymReports(Integer entityId) throws SQLException {
        final Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Access is validated before any report is read.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, getEntityType());
        return fetchReports(workspaceId, entityId);
    }

    /**
     * The report; when the ignore list changed since it was made, it is made again first, rows
     * found again keeping their review.
     */
    public NextgenAcronymReport getAcronymReport(Integer entityId, Integer reportId) throws SQLException {
        final Context context = contextManagerService.getContext();
        final Integer workspaceId = context.getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, getEntityType());
        final NextgenAcronymReport report = fetchReport(workspaceId, entityId, reportId);
        final String ignoreListHash = acronymIgnoreListRepository.getIgnoreListHash(workspaceId);
        // Objects.equals treats two null hashes as equal, so a workspace with no hash never
        // triggers regeneration until a hash appears.
        if (Objects.equals(ignoreListHash, fetchReportIgnoreHash(workspaceId, entityId, reportId))) {
            return report;
        }
        // The fresh report is generated from the same document the stored report was made from,
        // using the workspace's current ignore list.
        final AcronymReport fresh = acronymService.generateReport(report.getNextgenDocumentId(),
                acronymIgnoreListRepository.getIgnoreList(workspaceId));
        // The merge carries the review of rows found again into the new report. The saved result
        // is returned, so even a plain read can rewrite the stored report, under the reader's
        // username.
        return regenerateEntityReport(reportId, new AcronymReport(AcronymReportUtils.mergeAcronymReports(report.getAcronymReport(), fresh)),
                ignoreListHash, context.getUsername(), workspaceId);
    }

    /** Sets the criticality and notes of the rows named in the request (by acronym and paragraph index) and the report's status. */
    public NextgenAcronymReport updateAcronymReport(Integer entityId, Integer acronymReportId, AcronymUpdateRequest updateRequest,
                                                    ReportStatus status) throws SQLException, LockedException {
        final Context context = contextManagerService.getContext();
        final NextgenAcronymReport report = fetchReport(context.getWorkspaceId(), entityId, acronymReportId);
        // The lock check runs before any row changes; a report locked by another user throws
        // LockedException and nothing is saved.
        verifyLockOwnership(report, context.getUsername());
        for (AcronymTableRow update : updateRequest.getAcronyms()) {
            // Each update matches rows on name and paragraph index together, with null equal to
            // null. Every matching row is overwritten, an update that matches no row is ignored,
            // and among duplicate updates the later one wins. The cost is rows times updates.
            report.getAcronymReport().getAcronyms().stream()
                    .filter(row -> Objects.equals(row.getName(), update.getName())
                            && Objects.equals(row.getParagraphIndex(), update.getParagraphIndex()))
                    .forEach(row -> {
                        row.setCriticality(update.getCriticality());
                        row.setNotes(update.getNotes());
                    });
        }
        // The rows were changed in the fetched report, which is then saved with the new status in
        // one call.
        return updateEntityReportCriticalities(report.getAcronymReport(), acronymReportId, context.getWorkspaceId(), status);
    }

    /** Takes the report's lock (refused while another user holds it), then deletes it. */
    public void deleteAcronymReport(Integer entityId, Integer acronymReportId) throws SQLException, LockedException {
        final Context context = contextManagerService.getContext();
        // Taking the lock first means a report held by another user is refused before anything is
        // deleted.
        getLockService().updateLock(acronymReportId, entityId, true, context.getUsername(), context.getWorkspaceId());
        deleteEntityReport(entityId, acronymReportId, context.getWorkspaceId());
    }

    /** Writes the report as a workbook under the reports folder and returns the /report link to it. */
    public String exportAcronymReport(Integer entityId, Integer reportId) throws SQLException, IOException {
        // Reads through getAcronymReport, so an export may first regenerate the report if the
        // ignore list has changed.
        final NextgenAcronymReport report = getAcronymReport(entityId, reportId);
        final File folder = new File(System.getProperty("java.io.tmpdir"), "reports");
        // The result of mkdirs is not checked; an existing folder is fine, and a missing one makes
        // createTempFile throw IOException.
        folder.mkdirs();
        // createTempFile inserts a unique part between prefix and suffix, so concurrent exports
        // write to different files.
        final File file = File.createTempFile("acronyms-", ".xlsx", folder);
        acronymExcelReport.write(report.getAcronymReport(), file);
        // Only the bare file name goes into the link. The download name is URL-encoded, so a
        // report named "Q1 Review" downloads as Q1+Review.xlsx.
        return "/report?filename=" + file.getName() + "&downloadFilename=" + URLEncoder.encode(report.getName() + ".xlsx", StandardCharsets.UTF_8);
    }
}
