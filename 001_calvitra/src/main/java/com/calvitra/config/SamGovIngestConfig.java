/*
 * Registers one job detail for the dataset ingest job and two triggers on it: a one-shot trigger
 * that fires at startup and a daily cron trigger. The beans exist only when spring.quartz.enabled
 * and the data source property are both true; a missing property counts as false. DependsOn
 * flywayStartup runs the migrations before these beans are created.
 */
package com.calvitra.config;

import com.calvitra.jobs.SamGovDatasetIngestJob;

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

/** Schedules the SAM.gov dataset ingest once at startup and daily at 04:00, like OcdsConfig. */
@Configuration
@DependsOn("flywayStartup")
@ConditionalOnProperty(name = { "spring.quartz.enabled", "opportunity.datasource.sam-gov.enabled" }, havingValue = "true", matchIfMissing = false)
public class SamGovIngestConfig {

    // Both trigger beans qualify on this bean name to receive the JobDetail that the factory bean
    // builds.
    @Bean(name = "samGovDatasetIngestJobBean")
    public JobDetailFactoryBean samGovDatasetIngestJob() {
        return QuartzConfig.createJobDetail(SamGovDatasetIngestJob.class, "SAM.gov Dataset Ingest Job");
    }

    @Bean
    public CronTriggerFactoryBean samGovDatasetIngestCronTrigger(@Qualifier("samGovDatasetIngestJobBean") JobDetail jobDetail) {
        CronTriggerFactoryBean t = new CronTriggerFactoryBean();
        t.setJobDetail(jobDetail);
        // The Quartz cron fields are seconds, minutes, hours, day of month, month and day of week.
        // Here that means second 0, minute 0 and hour 4 of every day, and '?' leaves the day of
        // week unset.
        t.setCronExpression("0 0 4 * * ?");
        t.setName("SAM.gov Dataset Ingest Trigger");
        // A fire missed while the scheduler was down is skipped, so the next run comes at the
        // following 04:00.
        t.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
        return t;
    }

    @Bean
    public SimpleTriggerFactoryBean samGovDatasetIngestStartupTrigger(@Qualifier("samGovDatasetIngestJobBean") JobDetail jobDetail) {
        SimpleTriggerFactoryBean t = new SimpleTriggerFactoryBean();
        t.setJobDetail(jobDetail);
        // A start delay of 0 and a repeat count of 0 make the trigger fire exactly once, as soon
        // as the scheduler starts.
        t.setStartDelay(0);
        t.setRepeatCount(0);
        t.setName("SAM.gov Dataset Ingest Bootstrap");
        // If that single fire is missed, it runs as soon as the scheduler is able to.
        t.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
        return t;
    }
}
