/*
 * Checks that requested documents belong to the current workspace, and runs Excel report
 * generation in the background on a worker pool. Progress is tracked in an async job store held in
 * the servlet context. generateReport builds the report context on the request thread, because it
 * reads the current user and workspace context. The worker thread then rebuilds context from the
 * username alone. The job goes from queued to running, then to failed or to completed with the
 * file URL. Only on success is a user event sent to Intercom, and the caller gets the job id
 * straight away.
 */
package com.calvitra.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.utils.DocumentsValidation;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.Documents;
import com.calvitra.enums.ExcelReportParams;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.report.ReportType;
import com.calvitra.report.excel.controller.ExcelReportController;
import com.calvitra.report.excel.factory.ExcelReportFactory;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.impl.dictionary.DocumentWithTerms;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.utils.CommonUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ExcelService {

    private final ExcelReportController excelReportController;
    private final IntercomService intercomService;
    protected final ContextManagerService contextManagerService;
    private final DocumentsValidation documentsValidation;

    public ExcelService(ExcelReportController excelReportController, IntercomService intercomService, ContextManagerService contextManagerService, DocumentsValidation documentsValidation) {
        this.excelReportController = excelReportController;
        this.intercomService = intercomService;
        this.contextManagerService = contextManagerService;
        this.documentsValidation = documentsValidation;
    }

    /**
     * Returns null if no "asyncJobStore" attribute has been set on the servlet context.
     */
    protected AsyncJobStore getJobStore(HttpServletRequest request) {
        return (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
    }

    protected List<VTDocument> validateDocumentsRequest(List<Integer> docIds) throws SQLException {
        // The check is scoped to the workspace id of the current thread's context.
        return documentsValidation.validateDocumentsRequest(contextManagerService.getContext().getWorkspaceId(), docIds);
    }

    protected void validateDocumentsRequest(Integer documentId) throws SQLException {
        documentsValidation.validateDocumentsRequest(contextManagerService.getContext().getWorkspaceId(), documentId);
    }

    public JobStoreStatus generateReport(HttpServletRequest request, List<DocumentWithTerms> documentWithTermsList, UnaryOperator<Map<String, String[]>> params) {
        AsyncJobStore jobStore = getJobStore(request);
        // The job is created and stored before the task is submitted, so the returned id already
        // exists when the caller gets it.
        AsyncJob job = AsyncJobHelper.createJob(jobStore, contextManagerService.getContext().getUsername(), contextManagerService.getContext().getWorkspaceId(), AsyncJob.JobType.REPORT, "Job queued.");
        // The caller's operator fills an empty map. Whatever it returns becomes the report
        // parameters.
        Map<String, String[]> contextParams = params.apply(new HashMap<>());
        // Built here and not in the worker, because it reads context that only the request thread
        // has at this point.
        ReportContext reportContext = buildReportContext(documentWithTermsList, contextParams);

        // Runs on its own, so the "success" returned below only means the job was queued, not that
        // the report was produced.
        WorkerThreadPool.runTask(() -> {
            job.setStatus(AsyncJob.JobStatus.RUNNING);
            jobStore.updateJob(job);
            try {
                // The worker thread has no context of its own. If this fails, the job is marked
                // failed and no report is made.
                contextManagerService.initContext(reportContext.getUserName());
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, job);
                return;
            }
            String fileUrl = null;
            try {
                // Any exception here, including one from an unknown report type, marks the job
                // failed.
                ReportType reportType = ReportType.of(reportContext.getReportType());
                ExcelReport excelReport = ExcelReportFactory.createExcelReport(reportType);
                excelReport.setReportContext(reportContext);
                fileUrl = excelReportController.generateReport(excelReport);
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(jobStore, job);
                return;
            }
            // The job is marked completed before the Intercom event, so an error while sending the
            // event does not change the job's status.
            AsyncJobHelper.updateCompletedJob(jobStore, job, fileUrl);
            IntercomEvents intercomEvent = getIntercomType(ReportType.of(reportContext.getReportType()));
            intercomService.sendUserEvent(reportContext.getUserName(), intercomEvent.toString(), new Date());
        });

        return new JobStoreStatus(job.getJobId(), "success");
    }

    /**
     * Category shred maps to CATSHRED and discovery to DSCVRYRPRT. Every other report type maps to
     * SIMPLESHRED.
     */
    private static IntercomEvents getIntercomType(ReportType reportType) {
        IntercomEvents events;
        switch (reportType) {
            case EXCEL_CATEGORY_SHRED -> events = IntercomEvents.CATSHRED;
            case EXCEL_DISCOVERY -> events = IntercomEvents.DSCVRYRPRT;
            default -> events = IntercomEvents.SIMPLESHRED;
        }
        return events;
    }

    private ReportContext buildReportContext(List<DocumentWithTerms> documentWithTermsList, Map<String, String[]> contextParams) {
        // DOCSET_ID is required. If it is missing or not numeric, an exception is thrown on the
        // request thread, after the job has been created but before the task is submitted.
        int folderId = Integer.parseInt(contextParams.get(ExcelReportParams.DOCSET_ID.toString())[0]);

        ReportContext reportContext = ReportContext.builder()
                .userName(contextManagerService.getContext().getUsername())
                .workspaceName(contextManagerService.getContext().getWorkspaceName())
                .workspaceId(contextManagerService.getContext().getWorkspaceId())
                .folderId(folderId)
                .documentWithTermsList(documentWithTermsList)
                .reportsPath(System.getProperty("java.io.tmpdir") + File.separator + "reports")
                .params(contextParams)
                .build();

        // addMacros is set only when ENABLE_MACRO is present, and only the exact string "true"
        // turns it on.
        if (contextParams.get(ExcelReportParams.ENABLE_MACRO.toString()) != null) {
            reportContext.setAddMacros(contextParams.get(ExcelReportParams.ENABLE_MACRO.toString())[0].equals("true"));
        }
        // The report type is stored both as the raw string, which the worker later parses, and as
        // the enum.
        if (contextParams.get(ExcelReportParams.REPORT_TYPE.toString()) != null) {
            reportContext.setReportType(contextParams.get(ExcelReportParams.REPORT_TYPE.toString())[0]);
            reportContext.setReportTypeEnum(ReportType.of(contextParams.get(ExcelReportParams.REPORT_TYPE.toString())[0]));
        }

        return reportContext;
    }

    /**
     * Returns the folder id of the first document whose id matches, or -1 if none match.
     */
    protected Integer folderIdForDocument(List<VTDocument> docs, int documentId) {
        return docs.stream()
                .filter(doc -> doc.getId().equals(documentId))
                .map(Documents::getFolderId)
                .findFirst()
                .orElse(-1);
    }

}
