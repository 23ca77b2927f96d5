/*
 * Response shape of a settings read, in which settings is already typed for the framework.
 */
package com.calvitra.systemaisettings.dto;

import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;

import lombok.Data;

/** Stored AI settings merged with the sections that configuration manages. */
@Data
public class SystemAiSettingsResolvedDto {
    /** Row id, given to /genAiSettings/ai/disable; null when the values come from configuration only. */
    private Long id;
    private AiFramework framework;
    private AiSettings settings;
    private boolean enabled;
    private boolean streaming;
    private boolean ragEnabled;
    private RagSettings ragSettings;
    /**
     * Boxed, so it can be null where a plain int would read as 0.
     */
    private Integer defaultRetrievalSnippetCount;
    /**
     * These flags tell the client which sections come from configuration.
     */
    private boolean genAiManagedByConfig;
    private boolean ragManagedByConfig;
}
