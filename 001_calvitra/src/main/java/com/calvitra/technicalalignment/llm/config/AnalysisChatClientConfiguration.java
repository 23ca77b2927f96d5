/*
 * Builds six ChatClient beans that all share one lazily built analysis ChatModel and one
 * TokenUsageAuditAdvisor instance. Four clients also get a JsonRepairAdvisor, and two are built
 * without it. The constructor only wraps model creation in a SingletonSupplier. The resolver and
 * factory therefore first run when some client sends its first call or stream. After that, every
 * client reuses the same model.
 */
package com.calvitra.technicalalignment.llm.config;

import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.technicalalignment.llm.advisor.JsonRepairAdvisor;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageAuditAdvisor;
import com.calvitra.technicalalignment.service.JsonRepairService;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.function.SingletonSupplier;

import reactor.core.publisher.Flux;

/**
 * The ChatClients of the technical-alignment and proposal-outline LLM calls, all on the analysis
 * LLM ({@code vt.llm.analysis.*}, see {@link ConfiguredLlmProviderResolver}). Every client records
 * token usage; the clients whose replies are read as JSON also repair malformed JSON. The model is
 * built on first use, so the program starts when no analysis LLM is configured and the calls then
 * fail with the resolver's message.
 */
@Configuration
public class AnalysisChatClientConfiguration {

    /**
     * The single model behind every client. Because it is a LazyChatModel, building the clients at
     * startup never contacts the provider.
     */
    private final ChatModel analysisModel;
    private final TokenUsageAuditAdvisor tokenUsageAuditAdvisor;

    public AnalysisChatClientConfiguration(ChatModelFactory chatModelFactory,
                                           ConfiguredLlmProviderResolver providerResolver,
                                           MeterRegistry meterRegistry) {
        // SingletonSupplier keeps the model built by its first successful get(), so resolve() and
        // createChatModel() run once for the whole application rather than once per client or per
        // call.
        this.analysisModel = new LazyChatModel(
                SingletonSupplier.of(() -> chatModelFactory.createChatModel(providerResolver.resolve())));
        // One advisor instance is shared by all six clients, so their token usage is recorded
        // against the same MeterRegistry.
        this.tokenUsageAuditAdvisor = new TokenUsageAuditAdvisor(meterRegistry);
    }

    @Bean
    public ChatClient termExtractionChatClient(JsonRepairService jsonRepairService) {
        return client(jsonRepairService);
    }

    @Bean
    public ChatClient synonymGenerationChatClient(JsonRepairService jsonRepairService) {
        return client(jsonRepairService);
    }

    @Bean
    public ChatClient classificationChatClient(JsonRepairService jsonRepairService) {
        return client(jsonRepairService);
    }

    @Bean
    public ChatClient outlineGenerationChatClient(JsonRepairService jsonRepairService) {
        return client(jsonRepairService);
    }

    /** Plain-text replies: no JSON repair. */
    @Bean
    public ChatClient documentClassificationChatClient() {
        return client(null);
    }

    /** Used by JsonRepairService itself, so it must not repair its own replies. */
    @Bean
    public ChatClient repairChatClient() {
        return client(null);
    }

    private ChatClient client(JsonRepairService jsonRepairService) {
        // The list is copied into an ArrayList because List.of is immutable and the repair advisor
        // may still be appended.
        List<Advisor> advisors = new ArrayList<>(List.of(tokenUsageAuditAdvisor));
        // A null service is the signal for a client without JSON repair, as the plain-text and
        // repair clients pass.
        if (jsonRepairService != null) {
            advisors.add(new JsonRepairAdvisor(jsonRepairService));
        }
        // Default advisors apply to every request sent through the built client.
        return ChatClient.builder(analysisModel).defaultAdvisors(advisors).build();
    }

    /** Builds the provider's model on the first call and hands every call to it. */
    private record LazyChatModel(Supplier<ChatModel> delegate) implements ChatModel {

        @Override
        public ChatResponse call(Prompt prompt) {
            // get() builds the provider's model on the very first call and returns the cached one
            // afterwards; stream() shares the same instance.
            return delegate.get().call(prompt);
        }

        @Override
        public Flux<ChatResponse> stream(Prompt prompt) {
            return delegate.get().stream(prompt);
        }

        /**
         * Read by ChatClient.builder at start, so it must not build the model: empty options, and
         * the provider's model fills in its own defaults (deployment, model name) on each call.
         */
        @Override
        public ChatOptions getDefaultOptions() {
            return ChatOptions.builder().build();
        }
    }
}
