/*
 * Request body bound by Jackson. settings stays untyped because its shape depends on framework,
 * and it is converted only once framework is known. Booleans missing from the body stay false.
 */
package com.calvitra.systemaisettings.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.systemaisettings.model.AiFramework;

import lombok.Data;

/**
 * AI settings as the admin sends them. {@code settings} holds the framework's fields as raw JSON
 * (endpoint, model, apiKey); SettingsDeserializationFactory turns it into the framework's
 * AiSettings.
 */
@Data
public class SystemAiSettingsDto {
    private boolean enabled;
    private AiFramework framework;
    private JsonNode settings;
    private boolean streaming;
    private boolean ragEnabled;
    private RagSettings ragSettings;
}
