/*
 * Holds only a model name, and testSettings hands this object to AiSettings.testConnection tagged
 * with the BEDROCK framework.
 */
package com.calvitra.systemaisettings.model;

import lombok.Data;

/** Amazon Bedrock connection settings (credentials and region come from the AWS chain). */
@Data
public class BedrockSettings implements AiSettings {
    private String model;

    @Override
    public void testSettings() {
        AiSettings.testConnection(AiFramework.BEDROCK, this);
    }
}
