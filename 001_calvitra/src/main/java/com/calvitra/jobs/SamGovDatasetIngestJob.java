/*
 * Quartz job whose one run calls ingestLatest with "system" as its argument;
 * @DisallowConcurrentExecution keeps two runs from overlapping.
 */
package com.calvitra.jobs;

import com.calvitra.opportunitiesfetcher.SamGovDatasetIngestService;

import lombok.RequiredArgsConstructor;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** Ingests the latest SAM.gov dataset of the opportunities fetcher into the SAM.gov search. */
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class SamGovDatasetIngestJob implements Job {

    private final SamGovDatasetIngestService samGovDatasetIngestService;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // A runtime failure is wrapped in JobExecutionException so that Quartz records the run as
        // failed.
        try {
            samGovDatasetIngestService.ingestLatest("system");
        } catch (RuntimeException e) {
            throw new JobExecutionException(e);
        }
    }
}
