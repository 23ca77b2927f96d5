package com.calvitra.config;

import com.calvitra.jobs.OpportunitySearchOcdsDownloadAndSyncJob;

import lombok.extern.slf4j.Slf4j;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Configuration class for the OCDS Opportunities Downloader that uses a Quartz Scheduler.
 * This class is responsible for scheduling the import process to happen periodically.
 */
@Slf4j
@Configuration
@DependsOn( "flywayStartup")
@ConditionalOnProperty( name = { "spring.quartz.enabled", "opportunity.datasource.ocds.enabled" }, havingValue = "true", matchIfMissing = false)
public class OcdsConfig {

    /**
     * Defines a CronTriggerFactoryBean to schedule the OCDS Import Job to run daily at 3 AM.
     *
     * @param jobDetail The job detail bean defining the job to be executed.
     * @return A configured CronTriggerFactoryBean.
     */
    @Bean
    public CronTriggerFactoryBean ocdsGovOpportunitiesDownloaderCronTrigger(@Qualifier("ocdsDownloadAndSyncJobBean") JobDetail jobDetail){
        // Quartz fields are second, minute, hour, day-of-month, month and day-of-week. "?" leaves
        // day-of-week unspecified, so this fires at 03:00:00 every day in the scheduler's default
        // time zone.
        CronTriggerFactoryBean t = new CronTriggerFactoryBean();
        t.setJobDetail(jobDetail);
        t.setCronExpression("0 0 3 * * ?"); // Run daily at 03:00 AM
        t.setName("OCDS Bulk Opportunities Download Trigger");
        // A missed 03:00 run is skipped, and the job waits for the next day's time.
        t.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
        return t;
    }

    /**
     * Defines a SimpleTriggerFactoryBean to schedule the OpportunitySearchOcdsDownloadAndSyncJob to run once, 0 seconds after startup.
     * This is intended to trigger an immediate run of the import.
     *
     * @param jobDetail The job detail bean defining the job to be executed.
     * @return A configured SimpleTriggerFactoryBean.
     */
    @Bean
    public SimpleTriggerFactoryBean ocdsGovOpportunitiesDownloaderStartupTrigger(@Qualifier("ocdsDownloadAndSyncJobBean") JobDetail jobDetail) {
        // Both triggers drive the same job detail, so the job runs once at startup and then daily.
        SimpleTriggerFactoryBean t = new SimpleTriggerFactoryBean();
        t.setJobDetail(jobDetail);
        t.setStartDelay(0); // Start immediately
        // A repeat count of 0 means exactly one fire in total.
        t.setRepeatCount(0); // Run once
        t.setName("OCDS Bulk Opportunities Download Bootstrap");
        // If the startup fire is missed, for example because the scheduler started late, it runs
        // as soon as possible instead of being dropped.
        t.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
        return t;
    }

    /**
     * Defines the JobDetailFactoryBean for the OCDS opportunities download and sync job.
     * This bean specifies the job class to be executed and its name.
     *
     * @return A configured JobDetailFactoryBean.
     */
    @Bean(name = "ocdsDownloadAndSyncJobBean")
    public JobDetailFactoryBean ocdsGovOpportunitiessCsvDownloadAndDatabaseReloadJob() {
        // The bean name "ocdsDownloadAndSyncJobBean" must match both @Qualifier values above, or
        // the triggers cannot be wired.
        return QuartzConfig.createJobDetail(OpportunitySearchOcdsDownloadAndSyncJob.class, "OCDS Bulk Opportunities Download Job");
    }
}
