/*
 * Estimates a prompt's token count from its character length and, before calling the rest of the
 * chain, throws LlmProcessingException when that estimate plus maxTokens passes the window.
 * Otherwise the request goes on unchanged. Order 50 places it ahead of advisors with larger order
 * values.
 */
package com.calvitra.technicalalignment.llm.advisor;

import com.calvitra.technicalalignment.exception.LlmProcessingException;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;

/**
 * {@link CallAdvisor} that refuses a call whose prompt (estimated at four characters a token)
 * together with the requested output tokens would not fit the model's context window, instead of
 * sending it to the provider. Runs first, before {@link TokenUsageAuditAdvisor}.
 */
@RequiredArgsConstructor
public class PromptLengthGuardAdvisor implements CallAdvisor {

    /**
     * A single fixed window for every model, visible within the package.
     */
    static final int CONTEXT_WINDOW_TOKENS = 128_000;
    private static final int CHARS_PER_TOKEN = 4;
    private static final int ORDER = 50;

    private final int maxTokens;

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
        // Integer division rounds down, so 10,001 characters count as 2,500 tokens; with maxTokens
        // 4,000 the call fails from 496,004 characters.
        int promptTokens = request.prompt().getContents().length() / CHARS_PER_TOKEN;
        // A total exactly equal to the window still passes; only larger totals are refused.
        if (promptTokens + maxTokens > CONTEXT_WINDOW_TOKENS) {
            throw new LlmProcessingException("Prompt of about " + promptTokens + " tokens plus " + maxTokens
                    + " output tokens exceeds the context window of " + CONTEXT_WINDOW_TOKENS + " tokens");
        }
        return chain.nextCall(request);
    }
}
