/*
 * Static helpers that create a job, register it with an AsyncJobStore, and later move it to a
 * final status. Each update method sets the status and message, may replace the meta info, and
 * then calls store.updateJob, which stamps the update time. A job must first go through createJob.
 * The store assigns the id in addJob, and the update methods put the job back under that id.
 */
package com.calvitra.workers;

import java.util.Map;

/** Creating jobs in the job store. */
public final class AsyncJobHelper {

    private AsyncJobHelper() {
    }

    /** A new QUEUED job of the user, added to the store. */
    public static AsyncJob createJob(final AsyncJobStore store, final String username, final int workspaceId,
                                     final AsyncJob.JobType type, final String message) {
        final AsyncJob job = new AsyncJob();
        job.setUsername(username);
        job.setWorkspaceId(workspaceId);
        job.setJobType(type);
        job.setMessage(message);
        // The returned job is the same object, now carrying the id the store gave it. Callers keep
        // it to pass to the update methods later.
        return store.addJob(job);
    }

    /** Marks the job COMPLETE with the link to its result under meta info "url". */
    public static void updateCompletedJob(final AsyncJobStore store, final AsyncJob job, final String url) {
        job.setStatus(AsyncJob.JobStatus.COMPLETE);
        job.setMessage("Job complete.");
        // A null url yields an empty meta map rather than a map holding null. Map.of rejects null
        // values, so the null check is needed.
        job.parseJobMetaInfo(url == null ? Map.of() : Map.of("url", url));
        store.updateJob(job);
    }

    /** Marks the job ERROR. */
    public static void updateFailedJob(final AsyncJobStore store, final AsyncJob job) {
        job.setStatus(AsyncJob.JobStatus.ERROR);
        job.setMessage("Job failed.");
        store.updateJob(job);
    }

    /** Marks the job COMPLETE with the id of the report it made under meta info "reportId". */
    public static void updateCompletedJobWithReport(final AsyncJobStore store, final AsyncJob job, final Integer reportId) {
        job.setStatus(AsyncJob.JobStatus.COMPLETE);
        job.setMessage("Job complete.");
        job.parseJobMetaInfo(Map.of("reportId", String.valueOf(reportId)));
        store.updateJob(job);
    }

    /** Marks the job ERROR with meta info saying why (such as "error" and "errorCode"). */
    public static void updateFailedJob(final AsyncJobStore store, final AsyncJob job, final Map<String, String> meta) {
        job.setStatus(AsyncJob.JobStatus.ERROR);
        // The job's message is the meta's "error" entry when present. For example, {error: "Virus
        // found"} gives the message "Virus found"; without that entry the generic text is used.
        job.setMessage(meta.getOrDefault("error", "Job failed."));
        job.parseJobMetaInfo(meta);
        store.updateJob(job);
    }
}
