package com.calvitra.visi.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.dto.PlannedSubQuestion;
import com.calvitra.visi.dto.RagRetrievalResult;
import com.calvitra.visi.dto.RetrievalScope;
import com.calvitra.visi.dto.VisiRagPlan;
import com.calvitra.visi.dto.VisiRagRelevanceEvaluation;
import com.calvitra.visi.exception.RagRetrievalException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Orchestrates the agentic RAG retrieval pipeline:
 *
 * <ol>
 *   <li>{@link VisiRagPlannerService} decomposes the user prompt into
 *       1..N typed sub-questions.
 *   <li>For each sub-question, dispatch to the matching retrieval tool:
 *       <ul>
 *         <li>{@code SEMANTIC} → {@link RagRetrievalTool}
 *         <li>{@code STRUCTURED} → {@link ParagraphQueryTool} when the
 *             {@code STRUCTURED_PARAGRAPH_QUERY} feature flag is enabled
 *             and a workspace scope is present; otherwise fall back to
 *             SEMANTIC retrieval on the rationale (or the original prompt).
 *       </ul>
 *   <li>Semantic retrieval results are evaluated by
 *       {@link VisiRagRelevanceEvaluatorService}; if sufficient
 *       we move on, otherwise the evaluator emits a rephrased query and
 *       the loop runs again — up to {@link #MAX_REPHRASE_ATTEMPTS}
 *       total attempts per sub-question.
 *   <li>Final results are merged into a single deduplicated chunk list.
 * </ol>
 *
 * <p><b>Progress events.</b> Every dispatch path, including the fallbacks,
 * fires {@link Consumer#accept(String)} with a user-readable string before
 * the retrieval runs.
 *
 * <p><b>Error semantics.</b> {@link RagRetrievalException} thrown by a
 * single sub-question is captured: the failure is logged and counted,
 * other sub-questions are still attempted, and the caller receives both
 * the surviving chunks and the failure count. If every sub-question
 * fails, the last exception propagates. Auth failures
 * (401/403 from retrieval) always propagate immediately.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiRagAgenticPipelineService {

    /**
     * Maximum evaluate-and-rephrase iterations per sub-question,
     * <i>including</i> the first attempt. {@code 3} = original query +
     * up to 2 rephrased queries.
     */
    static final int MAX_REPHRASE_ATTEMPTS = 3;

    /** No-op progress reporter used when the caller doesn't care about events. */
    private static final Consumer<String> NOOP_PROGRESS = msg -> { };

    private final VisiRagPlannerService visiRagPlannerService;
    private final VisiRagRelevanceEvaluatorService visiRagRelevanceEvaluatorService;
    private final RagRetrievalTool ragRetrievalTool;
    private final ParagraphQueryTool paragraphQueryTool;
    private final FeatureFlagService featureFlagService;

    /**
     * Plan the retrieval strategy, dispatch to the right tool per
     * sub-question, evaluate, and merge.
     *
     * @param userPrompt        the original prompt
     * @param conversationHistory
     *              conversation context passed to the planner
     * @param documentIds       document scope; may be {@code null} / empty
     *              in which case retrieval is skipped
     * @param workspaceId       workspace scope; {@code null} forces every
     *              STRUCTURED sub-question to fall back to SEMANTIC
     * @param aiSettings        resolved AI settings for the LLM calls
     * @param progressReporter  optional sink for user-visible progress
     *              events; may be {@code null}
     * @return merged retrieval result + audit counts
     * @throws RagRetrievalException when retrieval fails for <i>every</i>
     *         sub-question, or on an auth failure
     */
    public RagRetrievalResult retrieveContext(String userPrompt,
                                              String conversationHistory,
                                              List<String> documentIds,
                                              Integer workspaceId,
                                              SystemAiSettingsResolvedDto aiSettings,
                                              Consumer<String> progressReporter) {

        // A null reporter is swapped for the no-op sink, so every later step can call accept
        // without a null check.
        Consumer<String> progress = progressReporter != null ? progressReporter : NOOP_PROGRESS;

        // Returns before the planner runs, so an empty scope costs no LLM call and fires no
        // progress event.
        if (documentIds == null || documentIds.isEmpty()) {
            log.info("RAG agentic pipeline skipped: no document ids");
            return RagRetrievalResult.empty();
        }

        RetrievalScope scope = new RetrievalScope(workspaceId, documentIds);

        progress.accept("Planning your request...");

        VisiRagPlan plan = visiRagPlannerService.plan(userPrompt, conversationHistory, aiSettings);
        // A null plan and a plan with no sub-questions are handled the same way. Either one
        // degrades to a single sub-question built from the prompt.
        if (plan == null || !plan.hasSubQuestions()) {
            plan = visiRagPlannerService.singleSubQuestionFallback(userPrompt);
            log.info("RAG agentic pipeline: planner unavailable, falling back to single sub-question");
        }

        // LinkedHashMap so insertion order preserves the planner's
        // ordering across sub-questions.
        Map<String, RagDocumentChunk> chunksById = new LinkedHashMap<>();
        // The all-failed check below compares against this count. A sub-question that yields zero
        // chunks without throwing counts as a success.
        int total = plan.subQuestions().size();
        int failures = 0;
        RagRetrievalException lastFailure = null;

        // Sub-questions run one after another in planner order. Combined with putIfAbsent in
        // mergeChunks, an earlier sub-question's copy of a chunk wins.
        for (PlannedSubQuestion sq : plan.subQuestions()) {
            try {
                List<RagDocumentChunk> chunks = dispatch(sq, userPrompt, scope, aiSettings, progress);
                mergeChunks(chunksById, chunks);
            } catch (RagRetrievalException e) {
                // Auth failures are not counted. They abort the whole request and discard the
                // chunks merged so far.
                if (isAuthFailure(e)) {
                    throw e;
                }
                failures++;
                lastFailure = e;
                log.warn("RAG agentic pipeline: sub-question retrieval failed ({} of {}): {}",
                        failures, total, e.getMessage());
                progress.accept("A search step failed; continuing with the rest...");
            }
        }

        // With 3 sub-questions and 3 failures, the last exception is thrown. With 2 failures, the
        // caller gets the surviving chunks and failures=2. The null check keeps a zero-size plan
        // from throwing null.
        if (failures == total && lastFailure != null) {
            throw lastFailure;
        }

        List<RagDocumentChunk> merged = new ArrayList<>(chunksById.values());
        log.info("RAG agentic pipeline: merged {} unique chunks across {} sub-questions ({} failed)",
                merged.size(), total, failures);

        // This fires even when some sub-questions failed, because partial results still go on to
        // answering.
        progress.accept("Composing answer...");
        return new RagRetrievalResult(merged, total, failures);
    }

    private static boolean isAuthFailure(RagRetrievalException e) {
        // Only the immediate cause is inspected. A 401/403 wrapped any deeper counts as an
        // ordinary, tolerated failure.
        if (e.getCause() instanceof RagApiResponseException rag) {
            int status = rag.getStatusCode();
            return status == 401 || status == 403;
        }
        return false;
    }

    /**
     * Dispatch one sub-question to the correct retrieval tool, with
     * graceful degradation to SEMANTIC when the structured path is
     * disabled or empty, and emitting a progress event for each
     * degraded path so the streaming UI can surface what's happening.
     */
    private List<RagDocumentChunk> dispatch(PlannedSubQuestion sq, String userPrompt,
                                            RetrievalScope scope,
                                            SystemAiSettingsResolvedDto aiSettings,
                                            Consumer<String> progress) {
        // A switch expression over the enum without a default. Adding a new kind fails compilation
        // until a branch is added here, and a null kind throws.
        return switch (sq.kind()) {
            case SEMANTIC -> dispatchSemantic(sq, scope, aiSettings, progress);
            case STRUCTURED -> dispatchStructured(sq, userPrompt, scope, aiSettings, progress);
        };
    }

    private List<RagDocumentChunk> dispatchSemantic(PlannedSubQuestion sq,
                                                    RetrievalScope scope,
                                                    SystemAiSettingsResolvedDto aiSettings,
                                                    Consumer<String> progress) {
        // A blank query returns no chunks without retrieving and without a progress event. It
        // counts as a success, not a failure.
        if (StringUtils.isBlank(sq.query())) {
            return List.of();
        }
        progress.accept("Searching your documents...");
        return runSemanticLoop(sq.query(), scope.documentIds(), aiSettings, progress);
    }

    private List<RagDocumentChunk> dispatchStructured(PlannedSubQuestion sq,
                                                      String userPrompt,
                                                      RetrievalScope scope,
                                                      SystemAiSettingsResolvedDto aiSettings,
                                                      Consumer<String> progress) {
        // This is checked before the feature flag. A missing structured query yields nothing even
        // when the flag is off and a semantic fallback would have been possible.
        if (sq.structuredQuery() == null) {
            log.warn("RAG agentic pipeline: STRUCTURED sub-question with null structuredQuery; skipping");
            return List.of();
        }
        // Flag off → run the rationale (or the original prompt) through
        // the semantic loop instead of the structured query.
        if (!featureFlagService.isEnabled(FeatureFlag.STRUCTURED_PARAGRAPH_QUERY)) {
            log.info("RAG agentic pipeline: structured retrieval disabled by feature flag; falling back to SEMANTIC for rationale='{}'",
                    StringUtils.abbreviate(StringUtils.defaultString(sq.rationale()), 120));
            // The evaluator scores against this fallback text, not the structured query. Example:
            // a blank rationale evaluates against the user prompt.
            String fallbackQuery = StringUtils.defaultIfBlank(sq.rationale(), userPrompt);
            progress.accept("Searching your documents...");
            return runSemanticLoop(fallbackQuery, scope.documentIds(), aiSettings, progress);
        }
        // Structured retrieval needs a workspace scope; without one fall
        // back to SEMANTIC.
        if (scope.workspaceId() == null) {
            log.info("RAG agentic pipeline: structured retrieval unavailable (no workspace scope); falling back to SEMANTIC for rationale='{}'",
                    StringUtils.abbreviate(StringUtils.defaultString(sq.rationale()), 120));
            String fallbackQuery = StringUtils.defaultIfBlank(sq.rationale(), userPrompt);
            progress.accept("Searching your documents...");
            return runSemanticLoop(fallbackQuery, scope.documentIds(), aiSettings, progress);
        }
        // Signal the UI before the structured query runs.
        progress.accept("Looking up specific details...");
        // Non-empty structured results are returned as they are, without relevance evaluation or
        // rephrasing.
        List<RagDocumentChunk> chunks = paragraphQueryTool.execute(sq.structuredQuery(), scope);
        if (!chunks.isEmpty()) {
            return chunks;
        }
        // STRUCTURED returned nothing: fall back to SEMANTIC on the
        // rationale, or on the original prompt when the rationale is blank.
        String fallbackQuery = StringUtils.defaultIfBlank(sq.rationale(), userPrompt);
        log.info("RAG agentic pipeline: structured-empty fallback to SEMANTIC for '{}'",
                StringUtils.abbreviate(fallbackQuery, 120));
        progress.accept("Searching your documents...");
        return runSemanticLoop(fallbackQuery, scope.documentIds(), aiSettings, progress);
    }

    /**
     * Evaluate-and-rephrase loop for one query (either the planner's
     * sub-question for SEMANTIC dispatch, or the rationale / original
     * prompt for the STRUCTURED fallbacks — see
     * {@link #dispatchStructured}). Returns the current attempt's chunks
     * at the first sufficient verdict. When an attempt produces no usable
     * rephrase, or when {@link #MAX_REPHRASE_ATTEMPTS} is exhausted, it
     * returns the chunks from the attempt with the most chunks, so an
     * attempt that returned zero chunks never displaces an earlier
     * attempt that had results.
     *
     * <p>The {@code queryForEvaluation} parameter is what the evaluator
     * (and the give-up log) scores against, while rephrased queries only
     * drive the retrieval.
     */
    private List<RagDocumentChunk> runSemanticLoop(String queryForEvaluation,
                                                   List<String> documentIds,
                                                   SystemAiSettingsResolvedDto aiSettings,
                                                   Consumer<String> progress) {
        // Only currentQuery changes between attempts. queryForEvaluation stays fixed so every
        // verdict is judged against the same question.
        String currentQuery = queryForEvaluation;
        List<RagDocumentChunk> bestChunks = List.of();
        for (int attempt = 1; attempt <= MAX_REPHRASE_ATTEMPTS; attempt++) {
            // A RagRetrievalException here leaves the loop immediately. It drops bestChunks from
            // earlier attempts, and the whole sub-question counts as failed.
            List<RagDocumentChunk> chunks = ragRetrievalTool.retrieve(currentQuery, documentIds);
            log.info("RAG sub-question attempt {}/{}: query='{}', chunks={}",
                    attempt, MAX_REPHRASE_ATTEMPTS,
                    StringUtils.abbreviate(currentQuery, 120), chunks.size());
            // Only adopt this attempt's chunks when they're a strict
            // improvement — an attempt that returned zero (or fewer)
            // chunks must never lose chunks an earlier attempt found.
            if (chunks.size() > bestChunks.size()) {
                // Ties keep the earlier attempt's chunks.
                bestChunks = chunks;
            }

            VisiRagRelevanceEvaluation verdict = visiRagRelevanceEvaluatorService
                    .evaluate(queryForEvaluation, chunks, aiSettings);
            if (verdict.isSufficient()) {
                // A sufficient verdict returns this attempt even when it is smaller than
                // bestChunks. Example: 5 insufficient chunks, then 2 sufficient ones, returns the
                // 2.
                return chunks;
            }
            // At most 3 retrievals, 3 evaluations and 2 rephrases. A verdict with no rephrase
            // stops early rather than retrying the same query.
            if (attempt == MAX_REPHRASE_ATTEMPTS || !verdict.hasRephrasedQuery()) {
                log.info("RAG sub-question giving up after {} attempts: subQuestion='{}'",
                        attempt, StringUtils.abbreviate(queryForEvaluation, 120));
                return bestChunks;
            }
            // This fires only before a retry, so a first-attempt success emits no refining event.
            progress.accept("Refining the search...");
            currentQuery = verdict.rephrasedQuery();
        }
        // Every path inside the loop returns by the last attempt. This line only satisfies the
        // compiler.
        return bestChunks;
    }

    /**
     * Dedupe by chunk id when present, falling back to
     * text-equality for anonymous chunks; chunks with neither are skipped.
     * Preserves insertion order so sub-question-1 chunks come before
     * sub-question-2 chunks in the final context.
     */
    private void mergeChunks(Map<String, RagDocumentChunk> chunksById, List<RagDocumentChunk> incoming) {
        for (RagDocumentChunk chunk : incoming) {
            // The id takes precedence. Two chunks with different ids but identical text are both
            // kept.
            String key = chunk.getId() != null ? chunk.getId() : chunk.getText();
            if (key == null) {
                continue;
            }
            // The first occurrence keeps both its map entry and its position. Later duplicates are
            // dropped.
            chunksById.putIfAbsent(key, chunk);
        }
    }
}
