/*
 * Mutable state of one background job, shared between the worker and polling threads; status,
 * metaInfo and updated are volatile so readers see the latest writes.
 */
package com.calvitra.workers;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A long task a user started and polls for: its status, message and result meta info. */
@Getter
@Setter
public class AsyncJob {

    public enum JobType {
        FILE_UPLOAD, REPORT
    }

    public enum JobStatus {
        QUEUED, RUNNING, COMPLETE, ERROR
    }

    private long jobId;
    private String username;
    private int workspaceId;
    private JobType jobType;
    private volatile JobStatus status = JobStatus.QUEUED;
    private String message;
    private volatile Map<String, String> metaInfo = Map.of();
    private Instant created = Instant.now();
    private volatile Instant updated = created;

    /** The job's meta info becomes a copy of the given entries (replacing what it had). */
    public void parseJobMetaInfo(final Map<String, String> info) {
        // Map.copyOf makes the result immutable and throws NullPointerException on a null key or
        // value; later changes to the caller's map do not show.
        this.metaInfo = Map.copyOf(new HashMap<>(info));
    }
}
