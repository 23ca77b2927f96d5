/*
 * Holds an Ollama endpoint and model with no key, and testSettings checks them through
 * AiSettings.testConnection under OLLAMA.
 */
package com.calvitra.systemaisettings.model;

import lombok.Data;

/** Ollama connection settings. */
@Data
public class OllamaSettings implements AiSettings {
    private String endpoint;
    private String model;

    @Override
    public void testSettings() {
        AiSettings.testConnection(AiFramework.OLLAMA, this);
    }
}
