/*
 * Spring binds these keys into this bean. None has a default, so keys missing from configuration
 * leave their fields null.
 */
package com.calvitra.systemaisettings.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Analysis LLM on Azure OpenAI, bound from {@code vt.llm.analysis.azure-openai.*}. */
@Configuration
@ConfigurationProperties(prefix = "vt.llm.analysis.azure-openai")
@Data
public class AzureOpenAiProviderProperties {
    private String endpoint;
    /**
     * Bound from api-key through relaxed binding.
     */
    private String apiKey;
    /** Deployment name. */
    private String model;
}
