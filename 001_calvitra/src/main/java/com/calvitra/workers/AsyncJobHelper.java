package com.calvitra.workers;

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
        return store.addJob(job);
    }
}
