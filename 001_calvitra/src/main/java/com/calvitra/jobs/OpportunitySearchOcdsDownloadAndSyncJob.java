/*
 * Quartz job that runs the OCDS release download and record sync once for each value of
 * OcdsDataSource, each over the configured lookback window. @DisallowConcurrentExecution stops
 * Quartz from starting a run while the previous one is still executing.
 */
package com.calvitra.jobs;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Value;

/**
 * Downloads the OCDS releases of every publisher updated in the last lookback hours
 * (opportunity.datasource.ocds.lookback-hours) and syncs the OCDS search records. One publisher
 * failing does not stop the others; the run then ends failed.
 */
@Slf4j
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class OpportunitySearchOcdsDownloadAndSyncJob implements Job {

    private final OpportunitySearchOcdsService opportunitySearchOcdsService;

    /**
     * Hours back to look for updated publishers; 24 when the property is unset.
     */
    @Value("${opportunity.datasource.ocds.lookback-hours:24}")
    private int lookbackHours;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        OpportunityException failure = null;
        // Every source is tried even after one fails. Only OpportunityException is caught; any
        // other exception ends the run at once.
        for (OcdsDataSource source : OcdsDataSource.values()) {
            try {
                opportunitySearchOcdsService.syncRecentReleasesAndRecords(source, lookbackHours);
            } catch (OpportunityException e) {
                log.error("OCDS download and sync of {} failed", source, e);
                // Only the last failure is kept and rethrown; earlier ones are only logged.
                failure = e;
            }
        }
        if (failure != null) {
            // Thrown after the loop so that Quartz records the run as failed.
            throw new JobExecutionException(failure);
        }
    }
}
