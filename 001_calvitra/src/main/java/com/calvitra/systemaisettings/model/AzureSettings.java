/*
 * Holds the endpoint, model and API key of an Azure OpenAI connection, and testSettings checks
 * them through AiSettings.testConnection under AZURE_OPENAI.
 */
package com.calvitra.systemaisettings.model;

import lombok.Data;

/** Azure OpenAI connection settings. */
@Data
public class AzureSettings implements AiSettings {
    private String endpoint;
    private String model;
    private String apiKey;

    @Override
    public void testSettings() {
        AiSettings.testConnection(AiFramework.AZURE_OPENAI, this);
    }
}
