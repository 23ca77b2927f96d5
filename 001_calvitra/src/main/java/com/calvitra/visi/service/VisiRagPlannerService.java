/*
 * Turns a user's request into a few retrieval steps by asking the LLM, at low temperature, for a
 * JSON plan that VisiLlmResponseHelper parses into VisiRagPlan. The reply is used only after
 * filtering: null steps and steps without a kind are dropped, and the rest is cut to
 * MAX_SUB_QUESTIONS. Every failure path returns null, and singleSubQuestionFallback builds the
 * plan a caller can use instead. The structured query shape in the system prompt only tells the
 * model what to emit; this class does not check it.
 */
package com.calvitra.visi.service;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.PlannedSubQuestion;
import com.calvitra.visi.dto.VisiRagPlan;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Splits a RAG prompt into the searches that answer it: SEMANTIC queries for the similarity search
 * and STRUCTURED paragraph queries for questions about the documents' structure (sections, pages,
 * headings, exact wording). Fails open: any failure gives no plan, and the caller falls back to
 * {@link #singleSubQuestionFallback}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiRagPlannerService {

    /**
     * Used twice: it is written into the system prompt as the step limit and applied again to the
     * parsed steps, so the model cannot exceed it.
     */
    static final int MAX_SUB_QUESTIONS = 4;

    /**
     * The text block passes through formatted once at class load, so any literal percent sign
     * added to it must be written as %% or class initialization fails.
     */
    static final String RAG_PLANNER_SYSTEM_PROMPT = """
            You are the retrieval planner of a RAG (retrieval-augmented generation) assistant. Split the user's \
            request into 1 to %d independent search steps that together find the passages needed to answer it.
            Each step is either:
              - SEMANTIC: a short, self-contained search query for a similarity search over the documents.
              - STRUCTURED: a paragraph query, for requests about document structure (a section number, a page \
            range, headings, exact wording). Its "structuredQuery" is
                {"filters": {"indexRange": {"from": n, "to": n}, "pageRange": {"from": n, "to": n},
                             "headingLevelAtMost": n, "onlyHeadings": bool, "sectionNumberPrefix": "<text>",
                             "excludeTables": bool,
                             "textMatch": {"mode": "PHRASE|WHOLE_WORD|REGEX", "pattern": "<text>", "caseSensitive": bool}},
                 "output": {"orderBy": "INDEX|WORD_COUNT_DESC", "limit": n}}
              with every filter optional.
            Use the conversation so far only to resolve references such as "it" or "that section".
            Return ONLY a JSON object with this exact shape, no markdown, no code fences:
            {"subQuestions": [{"kind": "SEMANTIC|STRUCTURED", "query": "<search query>", "structuredQuery": null,
                               "rationale": "<what this step finds, as a plain-language search query>"}]}
            """.formatted(MAX_SUB_QUESTIONS);

    private static final String RAG_PLANNER_USER_TEMPLATE = """
            Conversation so far (may be empty):
            %s

            User request:
            %s
            """;

    /**
     * This allows 800 tokens against the chat planner's 300, since the plan may carry up to four
     * steps, each with an optional structured query.
     */
    private static final double PLANNER_TEMPERATURE = 0.1;
    private static final int PLANNER_MAX_TOKENS = 800;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

    public VisiRagPlan plan(final String userPrompt, final String history, final SystemAiSettingsResolvedDto aiSettings) {
        if (StringUtils.isBlank(userPrompt) || aiSettings == null) {
            return null;
        }
        try {
            final String raw = llmResponseHelper.buildChatClient(aiSettings).prompt()
                    .system(RAG_PLANNER_SYSTEM_PROMPT)
                    .user(RAG_PLANNER_USER_TEMPLATE.formatted(StringUtils.defaultIfBlank(history, "(none)"), userPrompt))
                    .options(configuredLlmProviderResolver.buildChatOptions(aiSettings.getFramework(),
                            PLANNER_TEMPERATURE, PLANNER_MAX_TOKENS))
                    .call()
                    .content();
            final VisiRagPlan plan = llmResponseHelper.parseJson(raw, VisiRagPlan.class);
            // A null parse, or a plan without sub-questions, is logged with at most 300 characters
            // of the raw reply and treated as no plan.
            if (plan == null || !plan.hasSubQuestions()) {
                log.warn("RAG planner returned no usable plan: {}", StringUtils.abbreviate(raw, 300));
                return null;
            }
            // Example: of six steps where one has a null kind, the first four of the remaining
            // five are kept, in the model's order. If every step is dropped, the returned plan
            // holds an empty list rather than being null.
            final List<PlannedSubQuestion> steps = plan.subQuestions().stream()
                    .filter(sq -> sq != null && sq.kind() != null).limit(MAX_SUB_QUESTIONS).toList();
            return new VisiRagPlan(steps);
        } catch (Exception e) {
            log.warn("RAG planner failed: {}", e.getMessage());
            return null;
        }
    }

    /** One SEMANTIC search for the whole prompt. */
    public VisiRagPlan singleSubQuestionFallback(final String userPrompt) {
        // Needs no LLM call and cannot fail; the unchanged prompt fills both text arguments and
        // the structured slot is null.
        return new VisiRagPlan(List.of(new PlannedSubQuestion(PlannedSubQuestion.Kind.SEMANTIC, userPrompt, null, userPrompt)));
    }
}
