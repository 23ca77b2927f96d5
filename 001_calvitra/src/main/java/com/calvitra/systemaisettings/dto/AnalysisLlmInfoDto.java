package com.calvitra.systemaisettings.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Data;

/**
 * Snapshot of the configured analysis LLM, surfaced to the UI. {@link #isEnabled()} tells
 * whether the LLM is available; the other fields describe the configuration.
 */
@Data
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnalysisLlmInfoDto {

    /**
     * A primitive, so NON_NULL never drops it: JSON always includes it, defaulting to false. The
     * controller fills it from a health check.
     */
    private boolean enabled;

    /** True if credentials/endpoint are configured. */
    private boolean configured;

    /** Lowercased framework string; null if not configured. */
    private String framework;

    /** Configured model name; null if not configured. */
    private String model;

    /** Configured endpoint URL; null if there is none. */
    private String endpoint;
}
