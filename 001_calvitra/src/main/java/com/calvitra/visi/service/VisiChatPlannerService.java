/*
 * Runs a short, low-temperature LLM call that returns a JSON strategy for answering a chat prompt
 * and parses it into VisiChatPlan. The chat client comes from VisiLlmResponseHelper and the
 * provider options from ConfiguredLlmProviderResolver, both built from the call's resolved AI
 * settings. Callers get null for a blank prompt, missing settings, a null parse or any exception,
 * and must handle that case.
 */
package com.calvitra.visi.service;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.VisiChatPlan;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * First, silent pass of a VISI chat: asks the LLM for a short answering strategy for the prompt in
 * the light of the conversation so far. Fails open: any failure gives no plan.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiChatPlannerService {

    static final String PLANNER_SYSTEM_PROMPT = """
            You are the planning module of Visi, an AI writing assistant for business content. Read the user's \
            request and the conversation so far, and decide how the answer should be built: what to cover, in \
            which order, in what form and length. Do not write the answer itself.
            Return ONLY a JSON object with this exact shape, no markdown, no code fences:
            {"strategy": "<one to three sentences, < 400 chars>"}
            """;

    /**
     * History and prompt are filled in as arguments to formatted, so percent signs in user text
     * arrive unchanged; only a % in the template itself would be read as a format specifier.
     */
    private static final String PLANNER_USER_TEMPLATE = """
            Conversation so far (may be empty):
            %s

            User request:
            %s
            """;

    /**
     * These values go with the framework to buildChatOptions for this call only; the other VISI
     * LLM calls set their own.
     */
    private static final double PLANNER_TEMPERATURE = 0.2;
    private static final int PLANNER_MAX_TOKENS = 300;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

    public VisiChatPlan plan(final String username, final String userPrompt, final String history,
                             final SystemAiSettingsResolvedDto aiSettings) {
        if (StringUtils.isBlank(userPrompt) || aiSettings == null) {
            return null;
        }
        try {
            final String raw = llmResponseHelper.buildChatClient(aiSettings).prompt()
                    .system(PLANNER_SYSTEM_PROMPT)
                    .user(PLANNER_USER_TEMPLATE.formatted(StringUtils.defaultIfBlank(history, "(none)"), userPrompt))
                    .options(configuredLlmProviderResolver.buildChatOptions(aiSettings.getFramework(),
                            PLANNER_TEMPERATURE, PLANNER_MAX_TOKENS))
                    .call()
                    .content();
            final VisiChatPlan plan = llmResponseHelper.parseJson(raw, VisiChatPlan.class);
            if (plan == null) {
                // The raw reply is logged cut to 300 characters, ellipsis included, which keeps
                // log lines bounded.
                log.warn("Chat planner returned an unparseable plan for user {}: {}", username, StringUtils.abbreviate(raw, 300));
            }
            return plan;
        } catch (Exception e) {
            log.warn("Chat planner failed for user {}: {}", username, e.getMessage());
            return null;
        }
    }
}
