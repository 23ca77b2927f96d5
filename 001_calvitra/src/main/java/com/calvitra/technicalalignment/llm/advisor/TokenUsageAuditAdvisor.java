/*
 * Counts the tokens each chat call consumes. After the rest of the advisor chain has returned,
 * adviseCall reads the Usage block from the response metadata, adds the prompt and completion
 * token counts to two Micrometer counters, and returns the response unchanged. Nothing is recorded
 * when the response, its metadata or its usage is absent.
 */
package com.calvitra.technicalalignment.llm.advisor;

import io.micrometer.core.instrument.MeterRegistry;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;

/**
 * {@link CallAdvisor} that records the input/output token counts reported by each
 * LLM call onto Micrometer counters. The provider-side metadata is read from the
 * {@link ChatResponse}'s {@code Usage} block; when a provider omits it nothing is
 * recorded.
 */
@Slf4j
@RequiredArgsConstructor
public class TokenUsageAuditAdvisor implements CallAdvisor {

    private static final String METRIC_INPUT = "llm.tokens.input";
    private static final String METRIC_OUTPUT = "llm.tokens.output";
    /**
     * Order 100 is below the 200 used by JsonRepairAdvisor. That advisor rebuilds a repaired
     * response with the original metadata, so usage counts survive a repair.
     */
    private static final int ORDER = 100;

    private final MeterRegistry meterRegistry;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        // Recording has to follow nextCall because usage is only known once the model has
        // answered.
        ChatClientResponse response = chain.nextCall(request);
        recordUsage(response);
        return response;
    }

    private void recordUsage(ChatClientResponse response) {
        if (response == null) {
            return;
        }
        ChatResponse chatResponse = response.chatResponse();
        if (chatResponse == null || chatResponse.getMetadata() == null
                || chatResponse.getMetadata().getUsage() == null) {
            return;
        }
        Usage usage = chatResponse.getMetadata().getUsage();
        Integer input = usage.getPromptTokens();
        Integer output = usage.getCompletionTokens();
        // Null or non-positive counts are skipped. For example, 120 prompt and 45 completion
        // tokens add 120 and 45 to the two counters, while a reported 0 adds nothing.
        if (input != null && input > 0) {
            meterRegistry.counter(METRIC_INPUT).increment(input);
        }
        if (output != null && output > 0) {
            meterRegistry.counter(METRIC_OUTPUT).increment(output);
        }
        log.debug("LLM tokens: input={}, output={}", input, output);
    }
}
