/*
 * Builds a Spring AI ChatModel from resolved system AI settings. It dispatches on the framework to
 * one of four private builders, and each builder casts the settings payload to its
 * provider-specific type and wires in a transport from LlmHttpClientFactory. Nothing is cached
 * between calls, so every call creates a new model together with a new HTTP client and connection
 * pool. Bedrock differs from the other three: its region and timeout come from
 * BedrockProviderProperties rather than the settings, and its credentials come from the AWS
 * default provider chain.
 */
package com.calvitra.systemaisettings.service;

import com.azure.ai.openai.OpenAIClientBuilder;
import com.azure.core.credential.AzureKeyCredential;
import com.calvitra.systemaisettings.config.BedrockProviderProperties;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.azure.openai.AzureOpenAiChatModel;
import org.springframework.ai.azure.openai.AzureOpenAiChatOptions;
import org.springframework.ai.bedrock.converse.BedrockChatOptions;
import org.springframework.ai.bedrock.converse.BedrockProxyChatModel;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.ollama.OllamaChatModel;
import org.springframework.ai.ollama.api.OllamaApi;
import org.springframework.ai.ollama.api.OllamaOptions;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;

/**
 * Factory for creating Spring AI ChatModel instances based on SystemAiSettingsResolvedDto.
 * 
 * <p>Supports OpenAI, Azure OpenAI, Ollama, and Bedrock frameworks. Uses
 * {@link LlmHttpClientFactory} to obtain pooled transport clients per provider
 * type so that TCP connection reuse is controlled in a single place.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ChatModelFactory {

    /**
     * These labels go to webClientBuilder, which prefixes them with "llm-" to name the Reactor
     * Netty connection pool, e.g. "llm-openai".
     */
    private static final String PROVIDER_OPENAI = "openai";
    private static final String PROVIDER_OLLAMA = "ollama";

    /**
     * Supplies the transports; each of its methods builds a fresh ConnectionProvider or Apache
     * client on every call.
     */
    private final LlmHttpClientFactory httpClientFactory;
    private final BedrockProviderProperties bedrockProperties;

    /**
     * Creates a ChatModel instance based on the provided settings.
     *
     * @param settings the resolved system AI settings
     * @return ChatModel instance configured for the specified framework
     */
    public ChatModel createChatModel(final SystemAiSettingsResolvedDto settings) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // framework breaks compilation until a case is added here. A null framework throws
        // NullPointerException.
        return switch (settings.getFramework()) {
            case OPENAI -> createOpenAiChatModel(settings);
            case AZURE_OPENAI -> createAzureOpenAiChatModel(settings);
            case OLLAMA -> createOllamaChatModel(settings);
            case BEDROCK -> createBedrockChatModel(settings);
        };
    }

    private ChatModel createOpenAiChatModel(final SystemAiSettingsResolvedDto settings) {
        // The cast assumes the settings object matches the framework, as do the casts in the other
        // builders. A mismatched pair fails with ClassCastException before any client is built.
        final OpenAiSettings s = (OpenAiSettings) settings.getSettings();
        log.debug("Creating OpenAI ChatModel with model: {}", s.getModel());

        final OpenAiApi.Builder apiBuilder = OpenAiApi.builder()
                .apiKey(s.getApiKey())
                .webClientBuilder(httpClientFactory.webClientBuilder(PROVIDER_OPENAI));

        // A null or blank endpoint leaves OpenAiApi's default base URL in place.
        if (s.getEndpoint() != null && !s.getEndpoint().isBlank()) {
            apiBuilder.baseUrl(s.getEndpoint());
        }

        // Only the model is set as a default; temperature, token limits and other sampling options
        // are left to per-request options.
        final OpenAiChatOptions options = OpenAiChatOptions.builder()
                .model(s.getModel())
                .build();

        return OpenAiChatModel.builder()
                .openAiApi(apiBuilder.build())
                .defaultOptions(options)
                .build();
    }

    private ChatModel createAzureOpenAiChatModel(final SystemAiSettingsResolvedDto settings) {
        final AzureSettings s = (AzureSettings) settings.getSettings();
        log.debug("Creating Azure OpenAI ChatModel with deployment: {}", s.getModel());

        // Endpoint and API key are passed without checks. The supplied Azure HTTP client replaces
        // the SDK's own transport, so the pool size and timeouts from LlmHttpPoolProperties apply.
        final OpenAIClientBuilder clientBuilder = new OpenAIClientBuilder()
                .credential(new AzureKeyCredential(s.getApiKey()))
                .endpoint(s.getEndpoint())
                .httpClient(httpClientFactory.azureHttpClient());

        final AzureOpenAiChatOptions.Builder optionsBuilder = AzureOpenAiChatOptions.builder();

        // For Azure the model field holds the deployment name; when it is blank, no deployment
        // name is set on the default options.
        if (s.getModel() != null && !s.getModel().isBlank()) {
            optionsBuilder.deploymentName(s.getModel());
        }

        return AzureOpenAiChatModel.builder()
                .openAIClientBuilder(clientBuilder)
                .defaultOptions(optionsBuilder.build())
                .build();
    }

    private ChatModel createOllamaChatModel(final SystemAiSettingsResolvedDto settings) {
        final OllamaSettings s = (OllamaSettings) settings.getSettings();
        log.debug("Creating Ollama ChatModel with model: {}", s.getModel());

        // Unlike the OpenAI path, the endpoint is always applied, so a null or blank Ollama
        // endpoint is handed straight to the builder.
        final OllamaApi ollamaApi = OllamaApi.builder()
                .baseUrl(s.getEndpoint())
                .webClientBuilder(httpClientFactory.webClientBuilder(PROVIDER_OLLAMA))
                .build();

        return OllamaChatModel.builder()
                .ollamaApi(ollamaApi)
                .defaultOptions(OllamaOptions.builder()
                        .model(s.getModel())
                        .build())
                .build();
    }

    private ChatModel createBedrockChatModel(final SystemAiSettingsResolvedDto settings) {
        final BedrockSettings s = (BedrockSettings) settings.getSettings();
        log.debug("Creating Bedrock ChatModel with model: {} and timeout: {}s",
                s.getModel(), bedrockProperties.getTimeoutSeconds());

        // The single configured value, e.g. 60 seconds, becomes PT60S. It bounds the whole call,
        // each attempt, and the socket timeout of the Apache client.
        final Duration timeout = Duration.ofSeconds(bedrockProperties.getTimeoutSeconds());

        // Because apiCallTimeout equals apiCallAttemptTimeout, SDK retries cannot extend the call
        // beyond one budget. A first attempt that uses the full 60 seconds leaves no time for a
        // retry.
        final ClientOverrideConfiguration overrideConfig = ClientOverrideConfiguration.builder()
                .apiCallTimeout(timeout)
                .apiCallAttemptTimeout(timeout)
                .build();

        // Region comes from application properties rather than the per-workspace settings.
        // Credentials are resolved by the AWS default chain (environment, system properties,
        // profile files, container or instance roles).
        final BedrockRuntimeClient bedrockRuntimeClient = BedrockRuntimeClient.builder()
                .region(Region.of(bedrockProperties.getRegion()))
                .credentialsProvider(DefaultCredentialsProvider.create())
                .httpClient(httpClientFactory.bedrockHttpClient(timeout))
                .overrideConfiguration(overrideConfig)
                .build();

        return BedrockProxyChatModel.builder()
                .bedrockRuntimeClient(bedrockRuntimeClient)
                .defaultOptions(BedrockChatOptions.builder()
                        .model(s.getModel())
                        .build())
                .build();
    }

}
