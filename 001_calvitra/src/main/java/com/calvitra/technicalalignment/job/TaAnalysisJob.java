/*
 * Quartz job body for one analysis. Quartz instantiates the bean, fills analysisId from the job
 * data through the setter, and executeInternal forwards it with the job key's name and group and
 * the scheduler instance id to processAnalysisViaQuartz. Any failure is wrapped in a
 * JobExecutionException that tells Quartz not to refire the job.
 */
package com.calvitra.technicalalignment.job;

import com.calvitra.technicalalignment.service.TechnicalAlignmentProcessingService;

import lombok.Setter;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Runs one technical-alignment analysis on Quartz's scheduler (job data "analysisId"). The job's
 * name, group and the scheduler instance are written to the analysis status, so the status
 * recovery can tell a running analysis from an orphaned one.
 */
public class TaAnalysisJob extends QuartzJobBean {

    /**
     * Job data key; TaAnalysisJobScheduler writes the id under it, and Quartz's job factory fills
     * the field through setAnalysisId only while the key and property name match.
     */
    public static final String ANALYSIS_ID = "analysisId";

    @Autowired
    private TechnicalAlignmentProcessingService processingService;

    /** Set by Quartz's job factory from the job data. */
    @Setter
    private Integer analysisId;

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // Name and group come from the same key the scheduler recorded in the status, so the
        // tracking info stays consistent.
        JobKey key = context.getJobDetail().getKey();
        try {
            processingService.processAnalysisViaQuartz(analysisId, key.getName(), key.getGroup(),
                    context.getScheduler().getSchedulerInstanceId());
        } catch (SchedulerException | RuntimeException e) {
            // The analysis status already says FAILED; Quartz logs the job as failed and does not refire it.
            throw new JobExecutionException(e, false);
        }
    }
}
