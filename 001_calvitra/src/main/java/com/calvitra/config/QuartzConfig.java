/*
 * Holds one static factory for Quartz job details, which the schedule configurations share. The
 * private constructor keeps the class from being instantiated.
 */
package com.calvitra.config;

import org.quartz.Job;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * Quartz helpers for the schedule configurations (OcdsConfig, SamGovIngestConfig). The scheduler
 * itself is Spring Boot's (in memory); it builds the jobs as beans, so their dependencies are
 * injected.
 */
public final class QuartzConfig {

    private QuartzConfig() {
    }

    /** A durable job detail, so it stays registered between its triggers' fires. */
    public static JobDetailFactoryBean createJobDetail(Class<? extends Job> jobClass, String jobName) {
        // The job name also serves as its description. A durable job stays in the scheduler while
        // no trigger points at it, for example after a one-shot trigger has fired.
        JobDetailFactoryBean factoryBean = new JobDetailFactoryBean();
        factoryBean.setJobClass(jobClass);
        factoryBean.setName(jobName);
        factoryBean.setDescription(jobName);
        factoryBean.setDurability(true);
        return factoryBean;
    }
}
