/*
 * Creates the Quartz job that runs one analysis, preparing its status row first. scheduleAnalysis
 * derives the job key from the analysis id and refuses when that key already exists. It then
 * replaces the analysis's status with a new IN_PROGRESS row stamped with the job name, group and
 * scheduler instance, and finally schedules TaAnalysisJob with an immediate trigger. Because the
 * status is written before the job exists, the job never starts without a status row to update.
 */
package com.calvitra.technicalalignment.job;

import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.service.TechnicalAlignmentProcessingService;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.springframework.stereotype.Service;

/** Starts an analysis run as a Quartz job (group technical-alignment, name ta-analysis-{id}). */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaAnalysisJobScheduler {

    public static final String JOB_GROUP = "technical-alignment";

    private final Scheduler scheduler;
    private final TechnicalAlignmentAnalysisStatusRepository statusRepository;

    /**
     * Gives the analysis a fresh IN_PROGRESS status carrying the job's identity, then schedules
     * the job to run now. Fails while a job of the same analysis is still scheduled or running.
     */
    public JobKey scheduleAnalysis(Integer analysisId) {
        // The key depends only on the id: analysis 12 gives ta-analysis-12 in group
        // technical-alignment, which lets checkExists spot a duplicate.
        JobKey key = JobKey.jobKey("ta-analysis-" + analysisId, JOB_GROUP);
        try {
            // Checked before the status is touched, so a refused call leaves the running
            // analysis's status intact.
            if (scheduler.checkExists(key)) {
                throw new IllegalStateException("Analysis " + analysisId + " is already scheduled");
            }
            // Earlier status rows are deleted, so only the newest run's status remains for the
            // analysis.
            statusRepository.deleteByAnalysisId(analysisId);
            TaAnalysisStatus status = new TaAnalysisStatus();
            status.setTaAnalysesId(analysisId);
            status.setProcessingStatus(TechnicalAlignmentProcessingService.IN_PROGRESS);
            status.setStartedAt(OffsetDateTime.now());
            statusRepository.create(status);
            // The recovery service relies on these tracking fields to tell a running job from an
            // orphaned one.
            statusRepository.updateStatusWithQuartzInfo(analysisId, TechnicalAlignmentProcessingService.IN_PROGRESS,
                    key.getName(), key.getGroup(), scheduler.getSchedulerInstanceId());

            JobDetail job = JobBuilder.newJob(TaAnalysisJob.class)
                    .withIdentity(key)
                    .usingJobData(TaAnalysisJob.ANALYSIS_ID, analysisId)
                    .build();
            // The trigger shares the job's name and group; startNow makes it fire as soon as a
            // worker thread is free.
            scheduler.scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(key.getName(), key.getGroup())
                    .forJob(job).startNow().build());
            log.info("Scheduled analysis {} as Quartz job {}", analysisId, key);
            return key;
        } catch (SchedulerException e) {
            // The checked SchedulerException becomes unchecked, with the analysis id in the
            // message.
            throw new IllegalStateException("Cannot schedule analysis " + analysisId + ": " + e.getMessage(), e);
        }
    }
}
