/*
 * Turns the untyped settings JSON into the settings class that matches the framework, and builds
 * the small JSON trees used for it. One shared ObjectMapper, configured once, serves all calls.
 * The class has only static members and cannot be instantiated.
 */
package com.calvitra.systemaisettings.factory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/** Converts the raw settings JSON to and from the framework's AiSettings. */
public final class SettingsDeserializationFactory {

    /**
     * Unknown keys are skipped, so a body carrying fields meant for another framework still maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private SettingsDeserializationFactory() {
    }

    /** Returns null when no framework is given (GenAI switched off). */
    public static AiSettings deserialize(AiFramework framework, JsonNode raw) {
        if (framework == null) {
            return null;
        }
        // The switch covers every constant with no default, so adding a framework without a case
        // here fails to compile.
        Class<? extends AiSettings> type = switch (framework) {
            case OPENAI -> OpenAiSettings.class;
            case AZURE_OPENAI -> AzureSettings.class;
            case OLLAMA -> OllamaSettings.class;
            case BEDROCK -> BedrockSettings.class;
        };
        try {
            // A missing body or a JSON null maps like an empty object, giving a settings instance
            // with no fields set.
            return MAPPER.treeToValue(raw == null || raw.isNull() ? MAPPER.createObjectNode() : raw, type);
        } catch (Exception e) {
            // Any mapping error, such as text where an object is expected, becomes a 400 that
            // names the framework, for example Invalid OLLAMA settings.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid " + framework + " settings: " + e.getMessage());
        }
    }

    public static JsonNode buildSettings(String endpoint, String model) {
        ObjectNode node = MAPPER.createObjectNode();
        // A null endpoint or model is written as JSON null.
        node.put("endpoint", endpoint);
        node.put("model", model);
        return node;
    }

    public static JsonNode buildEmpty() {
        return MAPPER.createObjectNode();
    }
}
