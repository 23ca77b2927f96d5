/*
 * Bound configuration for Bedrock. Region falls back to us-east-1 and the timeout to 120 seconds
 * when unset, while model has no default and stays null.
 */
package com.calvitra.systemaisettings.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Analysis LLM on Amazon Bedrock, bound from {@code vt.llm.analysis.bedrock.*}. */
@Configuration
@ConfigurationProperties(prefix = "vt.llm.analysis.bedrock")
@Data
public class BedrockProviderProperties {
    private String model;
    private String region = "us-east-1";
    /** Bounds a whole call, each attempt and the socket read. */
    private long timeoutSeconds = 120;
}
