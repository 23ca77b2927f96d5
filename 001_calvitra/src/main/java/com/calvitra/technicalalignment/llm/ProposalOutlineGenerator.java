/*
 * Asks an outline-generation ChatClient for a proposal outline as a structured map, then
 * re-serializes that map to a JSON string on an asynchronous future. Each call first resolves the
 * output token limit for the configured provider and model under the "proposal-outline" key,
 * passing the configured fallback. It applies that single value to both the chat options and a
 * PromptLengthGuardAdvisor. A blank prompt, a null parse, or an exception raised inside the call
 * all resolve to "{}".
 */
package com.calvitra.technicalalignment.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.llm.advisor.PromptLengthGuardAdvisor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * ProposalOutlineGenerator - Generates a proposal outline
 * using the configured LLM via Spring AI ChatClient (using structured output).
 *
 */
@Slf4j
@Service
public class ProposalOutlineGenerator {

    /**
     * Returned for blank input, a null parse, or a failed call, so these outcomes still yield a
     * parseable JSON object.
     */
    private static final String EMPTY_JSON_OBJECT = "{}";
    private static final double OUTLINE_TEMPERATURE = 0.6;
    /**
     * This type token lets entity() convert the model response into a Map<String, Object> whose
     * values keep whatever nesting the parser produces.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> OUTLINE_MAP_TYPE =
            new ParameterizedTypeReference<>() {};

    private final ChatClient chatClient;
    private final ObjectMapper objectMapper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final LlmTokenLimitResolver llmTokenLimitResolver;
    /**
     * Passed to the token-limit resolver as the fallback value; it is 10000 when the property is
     * unset.
     */
    private final int outlineMaxTokensFallback;

    public ProposalOutlineGenerator(
            @Qualifier("outlineGenerationChatClient") ChatClient chatClient,
            ObjectMapper objectMapper,
            ConfiguredLlmProviderResolver providerResolver,
            LlmTokenLimitResolver llmTokenLimitResolver,
            @Value("${proposal.outline.generation.max-tokens:10000}") int outlineMaxTokensFallback
    ) {
        this.chatClient = chatClient;
        this.objectMapper = objectMapper;
        this.providerResolver = providerResolver;
        this.llmTokenLimitResolver = llmTokenLimitResolver;
        this.outlineMaxTokensFallback = outlineMaxTokensFallback;
    }

    /**
     * Generates proposal outline asynchronously.
     * The prompt should include all necessary context.
     *
     * @param prompt Complete generation prompt with all context
     * @return JSON string containing the outline, or "{}" on blank input or failure
     */
    public CompletableFuture<String> generate(String prompt) {
        // supplyAsync with no executor runs the task on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            if (prompt == null || prompt.isBlank()) {
                log.warn("Empty prompt provided for outline generation");
                return EMPTY_JSON_OBJECT;
            }

            // This resolution sits outside the try below, so an exception here completes the
            // future exceptionally instead of returning "{}".
            int effectiveMaxTokens = llmTokenLimitResolver.resolveMaxOutputTokens(
                    providerResolver.getProviderKey(),
                    providerResolver.getModel(),
                    "proposal-outline",
                    outlineMaxTokensFallback);

            try {
                // The same effectiveMaxTokens value feeds both the options and the guard advisor,
                // keeping the output limit and the prompt-length check consistent.
                Map<String, Object> parsed = chatClient.prompt()
                        .user(prompt)
                        .options(providerResolver.buildChatOptions(OUTLINE_TEMPERATURE, effectiveMaxTokens))
                        .advisors(new PromptLengthGuardAdvisor(effectiveMaxTokens))
                        .call()
                        .entity(OUTLINE_MAP_TYPE);

                if (parsed == null) {
                    log.warn("Parser returned null for outline generation, falling back to empty object");
                    return EMPTY_JSON_OBJECT;
                }

                // Re-serializing the parsed map yields compact JSON; a serialization failure falls
                // into the catch below.
                String json = objectMapper.writeValueAsString(parsed);
                log.info("Successfully generated proposal outline");
                return json;

            } catch (Exception e) {
                log.error("Failed to generate proposal outline: {}", e.getMessage(), e);
                return EMPTY_JSON_OBJECT;
            }
        });
    }
}
