/*
 * Builds, stores, reviews, locks and exports comparison reports between an original and a revised
 * document, leaving document lookup, report persistence, entity linking and the lock service to
 * subclasses. The three job-starting methods register an async job, hand the work to the worker
 * pool and return a QUEUED status at once. The background task marks the job running, sets up the
 * user context, and then builds, stores or exports the report before completing or failing the
 * job. Review methods load a report through getReport, change paragraph criticality and notes
 * while keeping the per-sheet criticality summary in step, and write the whole report back through
 * updateReport. Excel export writes a workbook under the temp directory with one sheet per
 * compared-paragraph group.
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
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.nextgen.dto.CompareReportReview;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.AmendmentUtils;
import com.calvitra.report.excel.impl.compare.CompareReport;
import com.calvitra.report.excel.impl.compare.CompareReportHelper;
import com.calvitra.report.excel.model.components.report_table.ReportTable;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.dto.ExcelExportInstance;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.terms.CompareTableContext;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.TableContext;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
public abstract class AmendmentService {

    /**
     * Appended to both the streamed download name and the downloadFilename in generated report
     * URLs.
     */
    public static final String FILE_EXTENSION_XLSX = ".xlsx";

    private final ObjectMapper objectMapper;
    private final AmendmentRepository amendmentRepository;
    private final CompareReportFactory compareReportFactory;
    private final CompareReportService compareReportService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ContextManagerService contextManagerService;
    /**
     * Not final, so Lombok's required-args constructor leaves it out and Spring injects it after
     * construction. It is only needed by resolveDocument and by subclasses.
     */
    @Autowired
    protected NextgenDocumentRepository nextgenDocumentRepository;

    /**
     * Both fetch hooks are called on the worker thread inside the job's try block. An
     * OpportunityApiException thrown here surfaces its message in the failed job's metadata.
     */
    abstract NextgenDocument fetchOriginalDocument(Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId);
    abstract NextgenDocument fetchRevisedDocument(Integer workspaceId, Integer nextgenEntityId, Integer revisedDocumentId);
    /**
     * Called right after createReport with the new report id. The report row already exists by
     * then, even if linking throws.
     */
    abstract void createLink(Integer nextgenEntityId, Integer reportId);
    /**
     * Supplies the lock implementation that lockReport delegates to.
     */
    abstract LockService getReportLockService();

    /**
     * Resolves a document by trying the entity-scoped lookup first, then falling back to a
     * workspace-scoped lookup. Throws {@link OpportunityApiException} 404 if not found in either.
     */
    NextgenDocument resolveDocument(Integer workspaceId,
                                            Optional<NextgenDocument> entityScopedDocument,
                                            Integer documentId) {
        // Optional.or runs the workspace query only when the entity-scoped result is empty. The
        // 404 exception carries the reason phrase as its message, which the job handlers copy into
        // the "error" metadata.
        return entityScopedDocument
            .or(() -> nextgenDocumentRepository.findDocumentInWorkspace(workspaceId, documentId))
            .orElseThrow(() -> new OpportunityApiException(HttpStatus.NOT_FOUND.getReasonPhrase(), HttpStatus.NOT_FOUND));
    }

    /**
     * Returns the job id with QUEUED before any work runs, so callers must poll the job store for
     * the outcome. The request is only read on the calling thread, to fetch the servlet-context
     * "asyncJobStore", which is captured by the task.
     */
    public JobStoreStatus createCompareReport(HttpServletRequest request, String username, Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName, IntercomEvents intercomEvent, int analysisEvent) {
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        WorkerThreadPool.runTask(() -> {
            try {
                job.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(job);
                // The task runs on a pool thread, so the user context is initialised here before
                // any document or repository work.
                contextManagerService.initContext(username);
                NextgenDocument originalDocument = fetchOriginalDocument(workspaceId, nextgenEntityId, originalDocumentId);
                NextgenDocument revisedDocument = fetchRevisedDocument(workspaceId, nextgenEntityId, revisedDocumentId);
                CompareReport compareReport = buildCompareReport(originalDocument, revisedDocument);
                // Stored with status CREATED, the original document's file type, and the whole
                // CompareReport serialised to JSON as a JSONB value.
                Integer reportId = amendmentRepository.createReport(reportName, ReportStatus.CREATED.name(), originalDocument.getFileType(), JSONB.jsonb(objectMapper.writeValueAsString(compareReport)));
                createLink(nextgenEntityId, reportId);
                intercomService.sendUserEvent(username, intercomEvent.toString(), new Date());
                workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, analysisEvent);
                // Completes with the stored report id rather than a download URL.
                AsyncJobHelper.updateCompletedJobWithReport(jobStore, job, reportId);
            } catch (OpportunityApiException e) {
                log.error(CommonUtils.getStackTrace(e));
                HashMap<String, String> metInfo = new HashMap<>();
                metInfo.put("error", e.getMessage());
                AsyncJobHelper.updateFailedJob(jobStore, job, metInfo);
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });

        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    /**
     * Does the same work as createCompareReport and then exports the new report to Excel,
     * completing the job with a download URL. The report is stored and linked before the export,
     * so an export failure fails the job but leaves the stored report in place.
     */
    public JobStoreStatus startCreateExcelCompareJob(HttpServletRequest request, String username, Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName, IntercomEvents intercomEvent, int analysisEvent) {
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        WorkerThreadPool.runTask(() -> {
            try {
                job.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(job);
                contextManagerService.initContext(username);
                NextgenDocument originalDocument = fetchOriginalDocument(workspaceId, nextgenEntityId, originalDocumentId);
                NextgenDocument revisedDocument = fetchRevisedDocument(workspaceId, nextgenEntityId, revisedDocumentId);
                CompareReport compareReport = buildCompareReport(originalDocument, revisedDocument);
                Integer reportId = amendmentRepository.createReport(reportName, ReportStatus.CREATED.name(), originalDocument.getFileType(), JSONB.jsonb(objectMapper.writeValueAsString(compareReport)));
                createLink(nextgenEntityId, reportId);
                // The original document's file type decides whether the workbook gets a summary
                // tab.
                File reportFile = exportCompareReportToExcel(username, workspaceId, compareReport, originalDocument.getFileType());
                String url = getNextgenReportURL(reportFile, reportName, originalDocument.getFileType());
                intercomService.sendUserEvent(username, intercomEvent.toString(), new Date());
                workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, analysisEvent);
                AsyncJobHelper.updateCompletedJob(jobStore, job, url);
            } catch (OpportunityApiException e) {
                log.error(CommonUtils.getStackTrace(e));
                HashMap<String, String> meta = new HashMap<>();
                meta.put("error", e.getMessage());
                AsyncJobHelper.updateFailedJob(jobStore, job, meta);
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    /**
     * Re-exports a report that is already stored. Unlike the creating jobs, it sends no Intercom
     * event and logs no workspace activity.
     */
    public JobStoreStatus startExportCompareExcelJob(HttpServletRequest request, String username, Integer workspaceId, Integer nextgenEntityId, Integer reportId) {
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        WorkerThreadPool.runTask(() -> {
            try {
                job.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(job);
                contextManagerService.initContext(username);
                // Fully qualified because the imported CompareReport is the Excel report type.
                // This DTO wraps that report together with its name, file type and status.
                com.calvitra.nextgen.dto.CompareReport compareReport = getReport(nextgenEntityId, reportId);
                File reportFile = exportCompareReportToExcel(username, workspaceId, compareReport.getCompareReport(), compareReport.getFileType());
                String url = getNextgenReportURL(reportFile, compareReport.getName(), compareReport.getFileType());
                AsyncJobHelper.updateCompletedJob(jobStore, job, url);
            } catch (OpportunityApiException e) {
                log.error(CommonUtils.getStackTrace(e));
                HashMap<String, String> meta = new HashMap<>();
                meta.put("error", e.getMessage());
                AsyncJobHelper.updateFailedJob(jobStore, job, meta);
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    abstract com.calvitra.nextgen.dto.CompareReport getReport(Integer nextgenEntityId, Integer id) throws SQLException;

    @Transactional(rollbackFor = SQLException.class)
    public abstract void removeReport(Integer nextgenEntityId, Integer id) throws SQLException, LockedException;

    /**
     * The sheet is addressed by its position in the key order of the map returned by
     * getCompareResults. For example, sheetIndex 1 selects the second key in that order. An
     * out-of-range sheet or paragraph index throws IndexOutOfBoundsException before anything is
     * written.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void updateReportComparedParagraph(Integer nextgenEntityId, Integer id, Integer sheetIndex, Integer paragraphIndex, ComparedParagraphUpdateDTO comparedParagraphInfoDTO) throws SQLException {
        //get the report data
        com.calvitra.nextgen.dto.CompareReport report = getReport(nextgenEntityId, id);
        Map<String, List<ComparedParagraphInfo>> comparedParagraphInfos = report.getCompareResults();

        //resolve the sheet by its index
        List<String> sheetNames = comparedParagraphInfos.keySet().stream().toList();
        String sheetName = sheetNames.get(sheetIndex);

        List<ComparedParagraphInfo> paragraphInfos = comparedParagraphInfos.get(sheetName);
        ComparedParagraphInfo comparedParagraphInfo = paragraphInfos.get(paragraphIndex);
        // Captured before being overwritten so the summary can drop the old value.
        AmendmentReportCriticality oldCriticality = comparedParagraphInfo.getCriticality();
        comparedParagraphInfo.setCriticality(comparedParagraphInfoDTO.getCriticality());
        comparedParagraphInfo.setNotes(comparedParagraphInfoDTO.getNotes());

        //update the summary
        AmendmentReportCriticalitySummary criticalitySummary =
            (AmendmentReportCriticalitySummary) report.getCriticalitySummary().get(sheetName);

        // Removing the old criticality and then adding the new one keeps the sheet summary
        // consistent with its paragraphs. The same pair of calls is made in applyParagraphUpdate.
        criticalitySummary.unhandleReportCriticality(oldCriticality);
        criticalitySummary.handleReportCriticality(comparedParagraphInfoDTO.getCriticality());

        // Writes the whole report, including the changed summary, in one call.
        updateReport(report);
    }

    /**
     * Persists the full DTO. Every mutating method here loads through getReport, edits in memory,
     * then calls this.
     */
    abstract void updateReport(com.calvitra.nextgen.dto.CompareReport report) throws SQLException;

    @Transactional(rollbackFor = SQLException.class)
    public void updateReportStatus(Integer nextgenEntityId, Integer id, ReportStatus status) throws SQLException {
        // Read-modify-write: the status change is saved together with whatever else the freshly
        // loaded report holds.
        com.calvitra.nextgen.dto.CompareReport report = getReport(nextgenEntityId, id);
        report.setStatus(status);
        updateReport(report);
    }

    /**
     * Synchronous counterpart of startExportCompareExcelJob. It builds the workbook on the calling
     * thread and streams it straight into the HTTP response.
     */
    public void exportCompareReport(String username, Integer workspaceId, Integer nextgenEntityId, int reportId, HttpServletResponse httpServletResponse) throws Exception {
        com.calvitra.nextgen.dto.CompareReport compareReport = getReport(nextgenEntityId, reportId);
        CompareReport actualCompareReport = compareReport.getCompareReport();
        File reportFile = exportCompareReportToExcel(username, workspaceId, actualCompareReport, compareReport.getFileType());

        httpServletResponse.setContentType("application/vnd.ms-excel");
        // Example: an Excel report comparing "a.xlsx" with "b.xlsx" yields "Compare Excel - a vrs
        // b.xlsx". Any other file type uses "Docs" instead of "Excel".
        String reportName = "Compare " + (compareReport.getFileType() == FileTypeUtils.DocType.Excel ? "Excel" : "Docs") + " - "
            + FilenameUtils.removeExtension(actualCompareReport.getOldFilename()) + " vrs "
            + FilenameUtils.removeExtension(actualCompareReport.getNewFilename()) + FILE_EXTENSION_XLSX;
        httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + reportName + "\"");
        // Copies the temporary workbook into the response body. flushBuffer then commits the
        // headers and data to the client.
        Files.copy(reportFile.toPath(), httpServletResponse.getOutputStream());
        httpServletResponse.flushBuffer();
    }

    @NotNull
    private static CompareReportHelper getCompareReportHelper(String username,
                                                              Integer workspaceId,
                                                              CompareReport actualCompareReport) {
        // Output goes to a "reports" folder under the JVM temp directory, tagged with the user and
        // workspace.
        ReportContext reportContext = new ReportContext(username, workspaceId, System.getProperty("java.io.tmpdir") + File.separator + "reports");
        CompareReportHelper compareReportHelper = new CompareReportHelper();
        compareReportHelper.initReport(actualCompareReport);
        compareReportHelper.setReportContext(reportContext);
        // Turns on the amendment-specific export mode for this helper.
        compareReportHelper.getExcelExportParameters().setAmendmentExport(true);
        return compareReportHelper;
    }

    /**
     * For each group of compared paragraphs, generates the elements, creates a sheet named by the
     * group key, and then displays a table on the workbook through modifySheet. The same column
     * maximum is applied on every iteration.
     */
    private void displayCompareReport(CompareReport actualCompareReport,
                                      CompareReportHelper compareReportHelper,
                                      int maximumWordTableColumnForDocs,
                                      ExcelExportInstance excelExportInstance,
                                      FileTypeUtils.DocType fileType) {
        for (Map.Entry<String, List<ComparedParagraphInfo>> entry : actualCompareReport.getComparedParagraphInfos().entrySet()) {
            compareReportHelper.getExcelExportParameters().setMaximumWordTableColumn(maximumWordTableColumnForDocs);
            Map<ElementGroup, List<BaseElement>> elements = compareReportService.generateBaseElements(compareReportHelper, entry.getValue());
            compareReportService.createExcelSheet(entry.getKey(),
                excelExportInstance,
                fileType == FileTypeUtils.DocType.Excel,
                maximumWordTableColumnForDocs,
                compareReportHelper.getColumns().size(),
                actualCompareReport);
            ReportTable scanTable = compareReportService.createNewTable(compareReportHelper);
            // Only elements in the DEFAULT group are placed in the table; other groups from
            // generateBaseElements are not added here.
            scanTable.addElements(elements.get(ElementGroup.DEFAULT));
            excelExportInstance.getExcelWorkbookService().modifySheet(excelSheetInterface -> {
                excelSheetInterface.displayComponent(scanTable);
            });
        }
    }

    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        // The username and workspace come from the current context, so the caller's thread must
        // already have one set.
        final Context ctx = contextManagerService.getContext();
        final String username = ctx.getUsername();
        final Integer workspaceId = ctx.getWorkspaceId();
        getReportLockService().updateLock(reportId, entityId, lock, username, workspaceId);
    }

    @Transactional(rollbackFor = {SQLException.class, LockedException.class})
    public void saveReview(int entityId, int reportId, CompareReportReview reviewDTO, ReportStatus status) throws SQLException, ReportException, LockedException {
        // Paragraph edits are written first, then the status, and the lock is released last. Any
        // exception in the first two steps leaves the report locked, and an SQLException, or the
        // LockedException of a report another user holds, rolls back this method's transaction.
        updateReport(entityId, reportId, reviewDTO);
        // updateReportStatus reloads the report, so it sees the paragraph edits saved just before.
        updateReportStatus(entityId, reportId, status);
        lockReport(reportId, entityId, false);
    }

    /**
     * All sheets in the review are applied in memory, and the report is written once at the end. A
     * ReportException on any sheet therefore stops this method before it writes anything.
     */
    private void updateReport(int entityId, int reportId, CompareReportReview reviewDTO) throws SQLException, ReportException {
        com.calvitra.nextgen.dto.CompareReport report = getReport(entityId, reportId);
        Map<String, List<ComparedParagraphInfo>> compareResults = report.getCompareResults();
        for (Map.Entry<String, List<ComparedParagraphUpdateDTO>> entry : reviewDTO.getParagraphUpdates().entrySet()) {
            String sheetName = entry.getKey();
            List<ComparedParagraphUpdateDTO> updates = entry.getValue();
            applyUpdatesForSheet(sheetName, updates, report, compareResults);
        }
        updateReport(report);
    }

    /**
     * Updates are matched to paragraphs by position, so the list must have exactly one entry per
     * paragraph. For example, a sheet with 3 paragraphs needs 3 updates, and update i goes to
     * paragraph i. An unknown sheet name or a different count throws ReportException. Sheets
     * missing from the review are left unchanged.
     */
    private void applyUpdatesForSheet(String sheetName, List<ComparedParagraphUpdateDTO> updates,
                                      com.calvitra.nextgen.dto.CompareReport report, Map<String, List<ComparedParagraphInfo>> compareResults) throws ReportException {
        List<ComparedParagraphInfo> paragraphs = compareResults.get(sheetName);
        if (paragraphs == null || paragraphs.size() != updates.size()) {
            throw new ReportException("The number of updates does not match the number of paragraphs in the report for sheet " + sheetName + ".");
        }
        AmendmentReportCriticalitySummary summary =
            (AmendmentReportCriticalitySummary) report.getCriticalitySummary().get(sheetName);
        for (int i = 0; i < updates.size(); i++) {
            ComparedParagraphUpdateDTO update = updates.get(i);
            applyParagraphUpdate(paragraphs.get(i), update, summary);
        }
    }

    /**
     * Moves one paragraph's contribution in the summary from the old criticality to the new one
     * before setting the new criticality and notes.
     */
    private void applyParagraphUpdate(ComparedParagraphInfo paragraph, ComparedParagraphUpdateDTO update, AmendmentReportCriticalitySummary summary) {
        AmendmentReportCriticality oldCriticality = paragraph.getCriticality();
        AmendmentReportCriticality newCriticality = update.getCriticality();
        summary.unhandleReportCriticality(oldCriticality);
        summary.handleReportCriticality(newCriticality);
        paragraph.setCriticality(newCriticality);
        paragraph.setNotes(update.getNotes());
    }

    private CompareReport buildCompareReport(NextgenDocument originalDocument, NextgenDocument revisedDocument) throws Exception {
        // Checked before any comparison work, so documents that are not equivalent stop the build
        // here.
        AmendmentUtils.ensureEquivalentDocuments(originalDocument, revisedDocument);
        // The report implementation is chosen from the original document's name and source. The
        // doc type below is also derived from the original's name only.
        CompareReport compareReport = compareReportFactory.getCompareReport(originalDocument.getName(), originalDocument.getSource());
        FileTypeUtils.DocType docType = FileTypeUtils.getDocType(originalDocument.getName());
        compareReport.generateCompareReportNextgen(
            docType,
            originalDocument,
            revisedDocument,
            "",
            false);
        return compareReport;
    }

    private File exportCompareReportToExcel(String username, Integer workspaceId, CompareReport compareReport, FileTypeUtils.DocType fileType) throws Exception {
        CompareReportHelper helper = getCompareReportHelper(username, workspaceId, compareReport);
        ExcelExportInstance excelExportInstance = new ExcelExportInstance(helper);
        // Only Excel comparisons get a summary tab, and it is created before the per-group sheets.
        if (fileType == FileTypeUtils.DocType.Excel) { compareReportService.createSummaryTab(excelExportInstance, helper, compareReport); }
        // One column maximum is computed across every group and used for every sheet.
        int maximumWordTableColumnForDocs = calculateMaxTableColumns(compareReport);
        displayCompareReport(compareReport, helper, maximumWordTableColumnForDocs, excelExportInstance, fileType);
        return compareReportService.writeWorkbook(excelExportInstance);
    }

    /**
     * Returns the maximum number of distinct cell index values observed in any single table row
     * across the entire compare report, used to size table columns in the Excel export.
     */
    private static int calculateMaxTableColumns(CompareReport compareReport) {
        int maxColumns = 0;
        for (List<ComparedParagraphInfo> paragraphs : compareReport.getComparedParagraphInfos().values()) {
            // Maps table id to row index to the set of cell ids. It is rebuilt for each group, so
            // tables in different groups never merge.
            Map<Integer, Map<Integer, Set<Integer>>> tableRowCells = new HashMap<>();
            for (ComparedParagraphInfo para : paragraphs) {
                // Old and new contexts feed the same map, so a cell present on both sides counts
                // once. Example: old cells {0,1} and new cells {1,2} in one row give {0,1,2},
                // which has size 3. A report with no table paragraphs returns 0.
                collectTableCells(para.getOldTableContext(), tableRowCells);
                collectTableCells(para.getNewTableContext(), tableRowCells);
            }
            for (Map<Integer, Set<Integer>> rowMap : tableRowCells.values()) {
                for (Set<Integer> cells : rowMap.values()) {
                    maxColumns = Math.max(maxColumns, cells.size());
                }
            }
        }
        return maxColumns;
    }

    private static void collectTableCells(CompareTableContext context,
                                          Map<Integer, Map<Integer, Set<Integer>>> tableRowCells) {
        // Paragraphs outside tables have no table context and add nothing.
        if (context == null || context.getTableContext() == null) return;
        TableContext tc = context.getTableContext();
        tableRowCells.computeIfAbsent(tc.getTableId(), k -> new HashMap<>())
            .computeIfAbsent(tc.getRowIndex(), k -> new HashSet<>())
            .add(tc.getCellId());
    }

    String getNextgenReportURL(File reportFile, String resourceName, FileTypeUtils.DocType fileType) {
        // The report type tells the download endpoint whether the workbook came from an Excel or a
        // document comparison.
        String reportType = fileType == FileTypeUtils.DocType.Excel ? "excelCompareExcel" : "excelCompareDocs";
        resourceName = resourceName + FILE_EXTENSION_XLSX;
        // Only the download name is URL-encoded. Example: resourceName "Q1 review" for a document
        // comparison gives downloadFilename=Q1+review.xlsx and reportType=excelCompareDocs, with
        // filename set to the temp file's own name.
        return "/report?filename=" + reportFile.getName() + "&downloadFilename=" + URLEncoder.encode(resourceName, StandardCharsets.UTF_8) + "&reportType=" + reportType;
    }
}
