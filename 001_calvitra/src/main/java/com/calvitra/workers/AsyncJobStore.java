/*
 * Holds every job in a concurrent map keyed by ids from an atomic counter. The bean is also stored
 * in the servlet context, so code outside Spring injection can reach the same instance. addJob
 * must come before updateJob, because it assigns the id under which later updates are stored.
 */
package com.calvitra.workers;

import jakarta.servlet.ServletContext;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * The users' async jobs, kept in memory. Published in the servlet context under "asyncJobStore",
 * where request handlers look it up.
 */
@Component
public class AsyncJobStore implements ServletContextAware {

    public static final String ATTRIBUTE = "asyncJobStore";

    private final Map<Long, AsyncJob> jobs = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is read with incrementAndGet, so the first job id is 1. Ids stay unique
     * across threads.
     */
    private final AtomicLong ids = new AtomicLong();

    @Override
    public void setServletContext(final ServletContext servletContext) {
        servletContext.setAttribute(ATTRIBUTE, this);
    }

    /** Gives the job its id and keeps it. */
    public AsyncJob addJob(final AsyncJob job) {
        job.setJobId(ids.incrementAndGet());
        jobs.put(job.getJobId(), job);
        return job;
    }

    public void updateJob(final AsyncJob job) {
        job.setUpdated(Instant.now());
        // put replaces the entry under the job's existing id, so the job passed in must already
        // hold an id from addJob.
        jobs.put(job.getJobId(), job);
    }

    /** The job when it belongs to the user, else null. */
    public AsyncJob getJob(final long jobId, final String username) {
        final AsyncJob job = jobs.get(jobId);
        // A missing job and another user's job both give null, so callers cannot tell the two
        // cases apart.
        return job != null && job.getUsername().equals(username) ? job : null;
    }
}
