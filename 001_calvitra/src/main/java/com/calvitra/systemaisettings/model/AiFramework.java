/*
 * Each constant carries the lower-case key used for it in configuration and stored rows; the key
 * differs from the constant name, so AZURE_OPENAI is azure-openai.
 */
package com.calvitra.systemaisettings.model;

/** The LLM providers the system AI settings can name. */
public enum AiFramework {
    OPENAI("openai"),
    AZURE_OPENAI("azure-openai"),
    OLLAMA("ollama"),
    BEDROCK("bedrock");

    private final String propertyKey;

    AiFramework(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    /** The provider as written in settings and flow-setting rows (vt.llm.analysis.provider). */
    public String getPropertyKey() {
        return propertyKey;
    }
}
