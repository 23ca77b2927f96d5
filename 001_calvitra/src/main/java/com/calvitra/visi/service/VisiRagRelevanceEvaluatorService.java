/*
 * Builds a numbered, truncated listing of the retrieved passages, sends it with the query to the
 * LLM at temperature 0, and maps the JSON verdict into VisiRagRelevanceEvaluation. Missing
 * settings, a reply without a sufficient flag, and any exception all yield sufficient with no
 * rephrased query, so the caller is never told to search again after a failure.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.VisiRagRelevanceEvaluation;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Asks the LLM whether retrieved passages answer a search query and, if not, for a rephrased query
 * to search again with. Fails open: any failure counts the passages as sufficient, so retrieval
 * stops with what it has.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiRagRelevanceEvaluatorService {

    /**
     * The model is asked for a null rephrasedQuery when the passages are sufficient, but the code
     * passes on whatever it sends.
     */
    static final String EVALUATOR_SYSTEM_PROMPT = """
            You are the relevance evaluator of a RAG (retrieval-augmented generation) assistant. Judge whether the \
            retrieved passages contain the information the search query asks for. If they do not, suggest a \
            different search query (other words, synonyms, broader or narrower) that is more likely to find it.
            Return ONLY a JSON object with this exact shape, no markdown, no code fences:
            {"sufficient": <true|false>, "rephrasedQuery": "<new query, or null when sufficient>"}
            """;

    private static final String EVALUATOR_USER_TEMPLATE = """
            Search query:
            %s

            Retrieved passages (%d):
            %s
            """;

    /** Characters of each passage shown to the evaluator. */
    private static final int PASSAGE_CHARS = 600;
    /**
     * Temperature 0 and 200 tokens, because the reply holds only a flag and one short query.
     */
    private static final double EVALUATOR_TEMPERATURE = 0.0;
    private static final int EVALUATOR_MAX_TOKENS = 200;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

    public VisiRagRelevanceEvaluation evaluate(final String query, final List<RagDocumentChunk> chunks,
                                               final SystemAiSettingsResolvedDto aiSettings) {
        if (aiSettings == null) {
            return new VisiRagRelevanceEvaluation(true, null);
        }
        final StringBuilder passages = new StringBuilder();
        // Passages are labelled [1] to [n] in retrieval order. A null text shows as empty, and a
        // text over 600 characters keeps its first 597 characters plus "...".
        for (int i = 0; i < chunks.size(); i++) {
            passages.append("[").append(i + 1).append("] ")
                    .append(StringUtils.abbreviate(StringUtils.defaultString(chunks.get(i).getText()), PASSAGE_CHARS)).append('\n');
        }
        try {
            final String raw = llmResponseHelper.buildChatClient(aiSettings).prompt()
                    .system(EVALUATOR_SYSTEM_PROMPT)
                    .user(EVALUATOR_USER_TEMPLATE.formatted(query, chunks.size(),
                            passages.isEmpty() ? "(none)" : passages.toString()))
                    .options(configuredLlmProviderResolver.buildChatOptions(aiSettings.getFramework(),
                            EVALUATOR_TEMPERATURE, EVALUATOR_MAX_TOKENS))
                    .call()
                    .content();
            final Verdict verdict = llmResponseHelper.parseJson(raw, Verdict.class);
            // sufficient is a Boolean, so a reply that omits it reads as null and can be told
            // apart from an explicit false.
            if (verdict == null || verdict.sufficient() == null) {
                log.warn("Relevance evaluator returned an unparseable verdict: {}", StringUtils.abbreviate(raw, 300));
                return new VisiRagRelevanceEvaluation(true, null);
            }
            // An insufficient verdict may still carry a null or blank rephrasedQuery; it is
            // returned as is.
            return new VisiRagRelevanceEvaluation(verdict.sufficient(), verdict.rephrasedQuery());
        } catch (Exception e) {
            log.warn("Relevance evaluator failed: {}", e.getMessage());
            return new VisiRagRelevanceEvaluation(true, null);
        }
    }

    /**
     * Package-visible JSON target for parseJson; its component names must match the keys the
     * system prompt asks for.
     */
    record Verdict(Boolean sufficient, String rephrasedQuery) {
    }
}
