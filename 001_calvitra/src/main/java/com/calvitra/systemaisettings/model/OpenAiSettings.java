/*
 * Holds the endpoint, model and API key of an OpenAI connection, and testSettings checks them
 * through AiSettings.testConnection under OPENAI.
 */
package com.calvitra.systemaisettings.model;

import lombok.Data;

/** OpenAI connection settings. */
@Data
public class OpenAiSettings implements AiSettings {
    private String endpoint;
    private String model;
    private String apiKey;

    @Override
    public void testSettings() {
        AiSettings.testConnection(AiFramework.OPENAI, this);
    }
}
