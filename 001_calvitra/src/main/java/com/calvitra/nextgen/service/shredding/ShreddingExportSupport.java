/*
 * Shared by the Word and Excel shredding exports. run creates a queued REPORT job for the current
 * user and workspace and schedules the export on the worker pool. It returns the job id with
 * QUEUED status at once. The worker marks the job running, sets up the user's context and has the
 * export write a temp file under tmpdir/reports. It then completes the job with a /report link, or
 * marks it failed on any exception. plain turns marked-up text into plain text for both exports.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/** Runs a shredding export as a job of the request's user and answers the /report link to the file it writes. */
@Slf4j
final class ShreddingExportSupport {

    /**
     * Matches any tag such as "<b>" or "<DocumentDictionaryTerm id=1>", so that plain() can remove
     * it.
     */
    static final Pattern TAG = Pattern.compile("<[^>]+>");

    /** Writes an export to the file and returns the name it is downloaded under. */
    @FunctionalInterface
    interface Export {
        String write(File file) throws Exception;
    }

    private ShreddingExportSupport() {
    }

    static JobStoreStatus run(final HttpServletRequest request, final ContextManagerService contextManagerService, final String suffix,
                              final Export export) {
        // The job store is read from the servlet context attribute "asyncJobStore".
        final AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        // The username is captured on the request thread so the worker can set up the context by
        // name later.
        final String username = contextManagerService.getContext().getUsername();
        final AsyncJob job = AsyncJobHelper.createJob(jobStore, username, contextManagerService.getContext().getWorkspaceId(),
                AsyncJob.JobType.REPORT, "Job queued.");
        WorkerThreadPool.runTask(() -> {
            try {
                job.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(job);
                // The context is set up on the worker thread from the captured username before the
                // export runs, so calls the export makes through contextManagerService see that
                // user.
                contextManagerService.initContext(username);
                final File folder = new File(System.getProperty("java.io.tmpdir"), "reports");
                // The result of mkdirs is ignored, so an existing folder is fine. If the folder
                // cannot be created, createTempFile throws and the job is marked failed.
                folder.mkdirs();
                // Gives a unique name such as shred-<random>.xlsx, so concurrent exports in the
                // same folder do not collide.
                final File file = File.createTempFile("shred-", suffix, folder);
                final String downloadName = export.write(file);
                // For example, file shred-123.docx with download name "Q3 bid.docx" gives
                // "/report?filename=shred-123.docx&downloadFilename=Q3+bid.docx". URLEncoder turns
                // the space into "+".
                AsyncJobHelper.updateCompletedJob(jobStore, job, "/report?filename=" + file.getName() + "&downloadFilename="
                        + URLEncoder.encode(downloadName, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure, including one thrown by the export's write, is logged and ends the
                // job as failed rather than leaving it running.
                log.error(e.getMessage(), e);
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });
        // The status is reported as QUEUED whether or not the worker has already started.
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    /** The text of a marked-up term instance. */
    static String plain(final String marked) {
        // Null becomes "". Tags are removed before unescaping, so "a &amp; <b>b</b>" becomes "a &
        // b", while an escaped "&lt;x&gt;" survives as the literal text "<x>".
        return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(TAG.matcher(marked == null ? "" : marked).replaceAll(""));
    }
}
