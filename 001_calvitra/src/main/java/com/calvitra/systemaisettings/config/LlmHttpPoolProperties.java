/*
 * Spring binds durations from text such as 30s or 5m, and each default applies when its key is
 * absent. The defaults are 50 connections, 30 s idle, 5 min life, 60 s eviction, 45 s acquire
 * wait, 10 s connect and 300 s response.
 */
package com.calvitra.systemaisettings.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Connection pools of the LLM provider clients, bound from {@code vt.llm.http-pool.*}. */
@Configuration
@ConfigurationProperties(prefix = "vt.llm.http-pool")
@Data
public class LlmHttpPoolProperties {
    private int maxConnections = 50;
    private Duration maxIdleTime = Duration.ofSeconds(30);
    private Duration maxLifeTime = Duration.ofMinutes(5);
    private Duration evictInBackground = Duration.ofSeconds(60);
    private Duration pendingAcquireTimeout = Duration.ofSeconds(45);
    private Duration connectTimeout = Duration.ofSeconds(10);
    private Duration responseTimeout = Duration.ofSeconds(300);
}
