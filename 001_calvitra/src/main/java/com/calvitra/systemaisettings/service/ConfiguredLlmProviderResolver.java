/*
 * Turns the vt.llm.analysis.provider property into analysis LLM settings; the string "bedrock" or
 * "azure-openai" selects which properties bean supplies the model, endpoint and key. resolve is
 * the strict path and throws IllegalStateException on an unknown provider or a missing required
 * value; getFramework goes through it. getFrameworkOrNull, getModel, isConfigured and describe are
 * lenient and return null or false instead. isConfigured checks the same fields resolve requires,
 * so callers can test readiness before resolving. buildChatOptions picks Azure-specific options
 * for Azure OpenAI and generic options otherwise.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.AzureOpenAiProviderProperties;
import com.calvitra.systemaisettings.config.BedrockProviderProperties;
import com.calvitra.systemaisettings.dto.AnalysisLlmInfoDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.azure.openai.AzureOpenAiChatOptions;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Central runtime resolver for the single configured analysis LLM provider.
 *
 * <p>An analysis-specific provider is configured once via {@code vt.llm.analysis.*}.
 * This bean translates that configuration into:</p>
 * <ul>
 *   <li>the resolved settings DTO for the provider</li>
 *   <li>a status summary of the analysis LLM</li>
 *   <li>a readiness check and provider-specific chat options</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class ConfiguredLlmProviderResolver {
    /**
     * These are matched with equals, so provider values are case-sensitive: "Bedrock" or
     * "azure_openai" fall through to the unknown-provider branches.
     */
    private static final String PROVIDER_BEDROCK = "bedrock";
    private static final String PROVIDER_AZURE_OPENAI = "azure-openai";

    private final BedrockProviderProperties bedrockProperties;
    private final AzureOpenAiProviderProperties azureProperties;

    /**
     * Defaults to an empty string when unset. Every lookup treats that as no provider: the lenient
     * methods return null or false, and resolve throws.
     */
    @Value("${vt.llm.analysis.provider:}")
    private String provider;

    /**
     * Returns the configured analysis provider or throws when analysis has not been configured.
     */
    public AiFramework getFramework() {
        // Builds the full settings DTO only to read its framework, so it throws the same
        // IllegalStateException as resolve when the provider is unknown or incomplete.
        return resolve().getFramework();
    }

    public String getProviderKey() {
        return provider;
    }

    /**
     * Returns the raw property value without checking that it is non-blank, and null for any other
     * provider.
     */
    public String getModel() {
        if (PROVIDER_AZURE_OPENAI.equals(provider)) {
            return azureProperties.getModel();
        }
        if (PROVIDER_BEDROCK.equals(provider)) {
            return bedrockProperties.getModel();
        }
        return null;
    }

    /**
     * Never throws, unlike getFramework. An unset or unknown provider yields null, which the
     * three-argument buildChatOptions treats as non-Azure.
     */
    public AiFramework getFrameworkOrNull() {
        if (PROVIDER_AZURE_OPENAI.equals(provider)) {
            return AiFramework.AZURE_OPENAI;
        }
        if (PROVIDER_BEDROCK.equals(provider)) {
            return AiFramework.BEDROCK;
        }
        return null;
    }

    /**
     * Returns {@code true} when the analysis provider has all required configuration.
     */
    public boolean isConfigured() {
        // Mirrors resolve's requirements: Bedrock needs only the model, while Azure needs
        // endpoint, key and model. A blank value in any of them makes this false instead of
        // throwing.
        if (PROVIDER_BEDROCK.equals(provider)) {
            return isNonBlank(bedrockProperties.getModel());
        }
        if (PROVIDER_AZURE_OPENAI.equals(provider)) {
            return isNonBlank(azureProperties.getEndpoint())
                    && isNonBlank(azureProperties.getApiKey())
                    && isNonBlank(azureProperties.getModel());
        }
        return false;
    }

    /**
     * Returns a lightweight summary of the configured analysis provider.
     */
    public AnalysisLlmInfoDto describe() {
        // The API key is left out of the summary; only the model and endpoint are exposed.
        if (PROVIDER_AZURE_OPENAI.equals(provider)) {
            return AnalysisLlmInfoDto.builder()
                    .configured(isConfigured())
                    .framework(AiFramework.AZURE_OPENAI.name())
                    .model(azureProperties.getModel())
                    .endpoint(azureProperties.getEndpoint())
                    .build();
        }
        if (PROVIDER_BEDROCK.equals(provider)) {
            return AnalysisLlmInfoDto.builder()
                    .configured(isConfigured())
                    .framework(AiFramework.BEDROCK.name())
                    .model(bedrockProperties.getModel())
                    .build();
        }
        // An unknown provider is echoed as its raw string, e.g. "openai" gives framework "openai"
        // with configured false. A blank value gives a null framework.
        return AnalysisLlmInfoDto.builder()
                .configured(false)
                .framework(isNonBlank(provider) ? provider : null)
                .build();
    }

    /**
     * Converts the configured provider into a resolved settings DTO.
     */
    public SystemAiSettingsResolvedDto resolve() {
        SystemAiSettingsResolvedDto settings = new SystemAiSettingsResolvedDto();

        // The string switch compares with equals. A null provider would throw NullPointerException
        // here rather than reaching the default branch.
        switch (provider) {
            case PROVIDER_BEDROCK:
                // Checks run before the settings are populated, so a failure never returns a
                // partially filled DTO.
                requireNonBlank(bedrockProperties.getModel(),
                        "vt.llm.analysis.bedrock.model must be configured when vt.llm.analysis.provider=bedrock");
                BedrockSettings bedrockSettings = new BedrockSettings();
                bedrockSettings.setModel(bedrockProperties.getModel());
                settings.setFramework(AiFramework.BEDROCK);
                settings.setSettings(bedrockSettings);
                break;

            // Azure checks its three fields in a fixed order and only the first missing one is
            // reported, e.g. a blank endpoint hides a missing API key.
            case PROVIDER_AZURE_OPENAI:
                requireNonBlank(azureProperties.getEndpoint(),
                        "vt.llm.analysis.azure-openai.endpoint must be configured when vt.llm.analysis.provider=azure-openai");
                requireNonBlank(azureProperties.getApiKey(),
                        "vt.llm.analysis.azure-openai.api-key must be configured when vt.llm.analysis.provider=azure-openai");
                requireNonBlank(azureProperties.getModel(),
                        "vt.llm.analysis.azure-openai.model must be configured when vt.llm.analysis.provider=azure-openai");
                AzureSettings azureSettings = new AzureSettings();
                azureSettings.setEndpoint(azureProperties.getEndpoint());
                azureSettings.setApiKey(azureProperties.getApiKey());
                azureSettings.setModel(azureProperties.getModel());
                settings.setFramework(AiFramework.AZURE_OPENAI);
                settings.setSettings(azureSettings);
                break;

            // Also reached for the empty default, giving a message that starts "Unknown
            // vt.llm.analysis.provider: ''".
            default:
                throw new IllegalStateException(
                        "Unknown vt.llm.analysis.provider: '" + provider
                                + "'. Allowed values: " + PROVIDER_BEDROCK + ", " + PROVIDER_AZURE_OPENAI);
        }

        return settings;
    }

    /**
     * Convenience builder for the active analysis provider.
     */
    public ChatOptions buildChatOptions(
            final Double temperature,
            final Integer maxTokens) {
        // Uses the lenient lookup, so an unset provider still produces generic options rather than
        // throwing.
        return buildChatOptions(getFrameworkOrNull(), temperature, maxTokens);
    }

    private static boolean isNonBlank(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Throws IllegalStateException, the same configuration-error type as resolve's default branch.
     */
    private static void requireNonBlank(String value, String message) {
        if (!isNonBlank(value)) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Builds provider-specific chat options so Azure keeps using {@code max_completion_tokens}.
     */
    public ChatOptions buildChatOptions(
            final AiFramework framework,
            final Double temperature,
            final Integer maxTokens) {
        // Azure maps the token limit to maxCompletionTokens instead of maxTokens. For example,
        // temperature 0.2 and maxTokens 1000 give Azure options with max completion tokens 1000
        // and no max tokens.
        if (framework == AiFramework.AZURE_OPENAI) {
            final AzureOpenAiChatOptions.Builder builder = AzureOpenAiChatOptions.builder();
            if (temperature != null) {
                builder.temperature(temperature);
            }
            if (maxTokens != null) {
                builder.maxCompletionTokens(maxTokens);
            }
            return builder.build();
        }

        // Every other framework, including null, gets portable ChatOptions; null arguments are
        // simply not set on the builder.
        final ChatOptions.Builder builder = ChatOptions.builder();
        if (temperature != null) {
            builder.temperature(temperature);
        }
        if (maxTokens != null) {
            builder.maxTokens(maxTokens);
        }
        return builder.build();
    }
}
