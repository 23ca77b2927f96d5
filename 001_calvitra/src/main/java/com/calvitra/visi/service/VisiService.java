package com.calvitra.visi.service;

import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.exception.CollectionRefreshFailedException;
import com.calvitra.collection.service.CollectionFreshnessService;
import com.calvitra.collection.service.RequestContextService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.ratelimiting.VisiChatBucketService;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationDecision;
import com.calvitra.visi.dto.RagRetrievalResult;
import com.calvitra.visi.dto.RetrievalNotice;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.entity.RagChatRequest;
import com.calvitra.visi.entity.VisiChatRequest;
import com.calvitra.visi.exception.RagRetrievalException;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.exception.VisiException;
import com.calvitra.visi.repository.VisiDocumentRepository;
import com.calvitra.visi.util.VisiUtil;

import io.github.bucket4j.Bucket;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@AllArgsConstructor
@Service
public class VisiService {

    /**
     * Both chat endpoints append this suffix to the username, so every VISI chat request from one
     * user, plain or RAG, uses the same emitter key.
     */
    private static final String FEATURE_ID = "-visi-chat";

    private final ServerSentEventsService serverSentEventsService;
    private final VisiChatBucketService visiChatBucketService;
    private final ContextManagerService contextManagerService;
    private final VisiAsyncService visiAsyncService;
    private final SystemAiSettingsService systemAiSettingsService;
    private final CollectionFreshnessService collectionFreshnessService;
    private final RequestContextService requestContextService;
    private final VisiRagAgenticPipelineService visiRagAgenticPipelineService;
    private final VisiChatMemoryService visiChatMemoryService;
    private final VisiRagClarifierService visiRagClarifierService;
    private final VisiDocumentRepository visiDocumentRepository;

    /**
     * Handles a VISI chat request by validating the request and running the chat pipeline
     * (clarifier gate, then chat processing) in a virtual thread via
     * {@link VisiAsyncService#runRagChatPipelineAsync}. The endpoint returns the {@link SseEmitter}
     * immediately.
     *
     * @param chatRequest chat request containing user prompt and optional clarification answers
     * @return per-request SSE emitter streaming clarifier feedback and final assistant reply events
     */
    public SseEmitter processChat(VisiChatRequest chatRequest) {
        String username = contextManagerService.getContext().getUsername();
        String emitterKey = username + FEATURE_ID;

        // validate inside the controller thread:
        validateGenAiExtractProvider();
        // Order matters. A disabled provider fails before a rate-limit token is taken, but a blank
        // prompt is checked after, so it still costs the user a token. Because validation runs
        // before createEmitter, a failure here leaves no emitter behind.
        validateRateLimit(username);
        validatePrompt(chatRequest.getUserPrompt());

        SseEmitter emitter = serverSentEventsService.createEmitter(emitterKey);

        // Dispatch to the pipeline in the virtual thread; we return the emitter immediately.
        visiAsyncService.runRagChatPipelineAsync(
                () -> runChatPipeline(username, emitterKey, chatRequest));

        return emitter;
    }

    /** Runs the chat clarifier gate and then the chat processing. */
    private void runChatPipeline(
            String username, String emitterKey, VisiChatRequest chatRequest) {
        try {
            SystemAiSettingsResolvedDto aiSettings =
                    systemAiSettingsService.getSystemAiSettings();
            serverSentEventsService.notify(
                    emitterKey, "visi-chat-progress-event", "Reviewing your request...");

            // This may be null and is passed through unchanged to both the clarifier and
            // appendClarifications.
            List<ClarificationAnswer> clarificationAnswers = chatRequest.getClarificationAnswers();
            ClarificationDecision decision =
                    visiRagClarifierService.evaluate(
                            chatRequest.getUserPrompt(), clarificationAnswers, aiSettings);
            if (decision.shouldAskTheUser()) {
                serverSentEventsService.notify(
                        emitterKey, "visi-chat-clarification-event", decision.block());
                // The stream ends after the clarification block and no chat processing runs. The
                // client has to resend the prompt with clarification answers.
                serverSentEventsService.complete(emitterKey, "");
                return;
            }

            // The prompt with clarifications appended drives processing, while the original prompt
            // is passed separately alongside it.
            String effectiveUserPrompt =
                    VisiUtil.appendClarifications(chatRequest.getUserPrompt(), clarificationAnswers);
            visiAsyncService.processChatAsync(
                    username, emitterKey, effectiveUserPrompt, chatRequest.getUserPrompt());
        } catch (Exception exception) {
            log.error("Failed to process chat request: {}", exception.getMessage(), exception);
            // Sending the error can itself throw, so it is wrapped to keep that failure from
            // escaping the virtual-thread task.
            try {
                // The plain chat path always reports INTERNAL. Only the RAG path maps failures to
                // RAG-specific codes.
                VisiChatErrorPayload payload = VisiChatErrorPayload.from(VisiChatErrorCode.INTERNAL);
                serverSentEventsService.notify(emitterKey, "visi-chat-error-event", payload);
                serverSentEventsService.complete(emitterKey, "");
            } catch (Exception ex) {
                log.error("Failed to send error through emitter", ex);
            }
        }
    }

    /**
     * Handles a RAG-enhanced VISI chat request by validating the request, resolving document IDs,
     * and running the full RAG pipeline (clarifier, retrieval, sources) and LLM processing
     * in a virtual thread via {@link VisiAsyncService#runRagChatPipelineAsync}. The endpoint
     * returns the {@link SseEmitter} immediately.
     *
     * <p>Supports two document context modes via {@code collectionIds} (preferred) or {@code
     * documentIds} (file hashes):
     *
     * <ul>
     *   <li>{@code collectionIds} set — the collections are refreshed and their resolved hashes
     *       are used.
     *   <li>{@code documentIds} set — the hashes are filtered to those visible in the workspace.
     *   <li>Neither set — an empty context is used.
     * </ul>
     *
     * @param ragChatRequest RAG-specific chat request containing user prompt, optional document
     *     hashes, and optional collection IDs
     * @param httpServletRequest the inbound HTTP request, used to build the request context
     *     (required when {@code collectionIds} is set)
     * @return per-request SSE emitter streaming RAG pipeline progress and LLM response events
     */
    public SseEmitter processRagChat(
            RagChatRequest ragChatRequest, HttpServletRequest httpServletRequest) {
        String username = contextManagerService.getContext().getUsername();
        String emitterKey = username + FEATURE_ID;
        // Here the emitter is created before validation, unlike processChat. A rejected request
        // therefore still returns an emitter, completed with the validation error, rather than
        // throwing to the controller.
        SseEmitter emitter = serverSentEventsService.createEmitter(emitterKey);

        try {
            // Prompts longer than 200 characters are cut to 197 characters plus "...". Only the
            // number of clarification answers is logged, not their content.
            log.info(
                    "RAG chat request: user='{}', userPrompt='{}', documentIds={}, collectionIds={}, clarificationAnswers={}",
                    username,
                    org.apache.commons.lang3.StringUtils.abbreviate(
                            ragChatRequest.getUserPrompt(), 200),
                    ragChatRequest.getDocumentIds() == null ? "null" : ragChatRequest.getDocumentIds(),
                    ragChatRequest.getCollectionIds() == null
                            ? "null"
                            : ragChatRequest.getCollectionIds(),
                    ragChatRequest.getClarificationAnswers() == null
                            ? 0
                            : ragChatRequest.getClarificationAnswers().size());

            // validate inside the controller thread:
            validateGenAiExtractProvider();
            validateRateLimit(username);
            validatePrompt(ragChatRequest.getUserPrompt());

            // Snapshot RequestContext on the controller thread so the virtual thread can use it
            // without needing ambient Spring request attributes. Skipped when no collections are
            // selected since there is no refresh step that would consume the context.
            boolean usesCollections =
                    ragChatRequest.getCollectionIds() != null
                            && !ragChatRequest.getCollectionIds().isEmpty();
            // The context is only ever read in the collection branch of resolveDocumentIds, so
            // null is safe to pass when no collections are selected.
            RequestContext requestContext =
                    usesCollections
                            ? requestContextService.buildRequestContext(httpServletRequest)
                            : null;

            // The workspace ID is read on the controller thread and passed in, so the pipeline
            // never asks contextManagerService for it from the virtual thread.
            Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

            // Run the full pipeline (including collection refresh) in a virtual thread.
            visiAsyncService.runRagChatPipelineAsync(
                    () ->
                            runRagChatPipeline(
                                    username,
                                    emitterKey,
                                    ragChatRequest,
                                    requestContext,
                                    workspaceId));

        } catch (Exception exception) {
            log.error("Failed to process RAG chat request: {}", exception.getMessage(), exception);
            try {
                emitter.completeWithError(exception);
            } catch (Exception ex) {
                log.error("Failed to send error through emitter", ex);
            }
        }

        return emitter;
    }

    /**
     * Resolves document IDs (refreshing collections if needed), then runs the clarifier gate and
     * agentic pipeline on a virtual thread. Sends an error event via SSE on failure.
     *
     * @param requestContext pre-built request context for collection refresh, or
     *     {@code null} when no collections are selected
     */
    private void runRagChatPipeline(
            String username,
            String emitterKey,
            RagChatRequest ragChatRequest,
            RequestContext requestContext,
            Integer workspaceId) {
        try {
            // Only emit the refresh status when actually checking collection freshness.
            if (ragChatRequest.getCollectionIds() != null && !ragChatRequest.getCollectionIds().isEmpty()) {
                serverSentEventsService.notify(
                        emitterKey, "visi-chat-progress-event", "Checking your documents are up to date...");
            }

            List<String> documentIds =
                    resolveDocumentIds(ragChatRequest, requestContext, emitterKey, workspaceId);
            // Null means the collection refresh failed and the pipeline stops. An empty list is
            // different: it means no document context, and the pipeline carries on.
            if (documentIds == null) {
                return; // collection refresh failed
            }

            log.info("RAG pipeline resolved {} documentIds for user '{}'", documentIds.size(), username);

            SystemAiSettingsResolvedDto aiSettings =
                    systemAiSettingsService.getSystemAiSettings();
            serverSentEventsService.notify(
                    emitterKey, "visi-chat-progress-event", "Reviewing your request...");

            List<ClarificationAnswer> clarificationAnswers = ragChatRequest.getClarificationAnswers();
            ClarificationDecision decision =
                    visiRagClarifierService.evaluate(
                            ragChatRequest.getUserPrompt(), clarificationAnswers, aiSettings);
            if (decision.shouldAskTheUser()) {
                serverSentEventsService.notify(
                        emitterKey, "visi-chat-clarification-event", decision.block());
                serverSentEventsService.complete(emitterKey, "");
                return;
            }

            String effectiveUserPrompt =
                    VisiUtil.appendClarifications(
                            ragChatRequest.getUserPrompt(), clarificationAnswers);

            // Read conversation history so the retrieval step has context.
            String conversationHistory = visiChatMemoryService.getHistoryAsText(username);

            // Agentic retrieval; progress messages are forwarded to the client via SSE.
            Consumer<String> progress =
                    msg ->
                            serverSentEventsService.notify(
                                    emitterKey, "visi-chat-progress-event", msg);
            RagRetrievalResult retrievalResult =
                    visiRagAgenticPipelineService.retrieveContext(
                            effectiveUserPrompt,
                            conversationHistory,
                            documentIds,
                            workspaceId,
                            aiSettings,
                            progress);

            // Partial retrieval is not fatal. The client gets a notice with the failed and total
            // search counts, and the reply is built from whatever chunks were retrieved.
            if (retrievalResult.isPartial()) {
                serverSentEventsService.notify(
                        emitterKey,
                        "visi-chat-notice-event",
                        RetrievalNotice.partialRetrieval(
                                retrievalResult.failedSearches(), retrievalResult.totalSearches()));
            }

            List<RagDocumentChunk> documentChunks = retrievalResult.chunks();

            // Enhance user prompt with the retrieved sources
            List<String> documentTexts = VisiUtil.extractDocumentTexts(documentChunks);
            // The retrieved chunk texts are wrapped as XML sources and combined with the clarified
            // prompt. The original prompt still goes downstream separately.
            String userPromptsWithSources =
                    VisiUtil.getUserPromptWithSources(
                            effectiveUserPrompt, VisiUtil.getSourcesAsXml(documentTexts));

            visiAsyncService.processRagChatAsync(
                    username,
                    emitterKey,
                    userPromptsWithSources,
                    ragChatRequest.getUserPrompt(),
                    documentChunks);

        } catch (Exception exception) {
            log.error(
                    "Failed to process RAG chat request: {}", exception.getMessage(), exception);
            try {
                VisiChatErrorPayload payload =
                        VisiChatErrorPayload.from(mapPipelineErrorCode(exception));
                serverSentEventsService.notify(emitterKey, "visi-chat-error-event", payload);
                serverSentEventsService.complete(emitterKey, "");
            } catch (Exception ex) {
                log.error("Failed to send error through emitter", ex);
            }
        }
    }

    /**
     * Maps a pipeline exception to a stable client-facing error code. Unwraps
     * {@link RagRetrievalException} via its cause so the root RAG-layer failure drives the code.
     * RAG-layer failures —
     * {@link RagApiResponseException} (401/403 → auth, everything else → unavailable)
     * and {@link IOException} (transport failure) — map to a RAG code; everything else is
     * {@link VisiChatErrorCode#INTERNAL}.
     */
    private static VisiChatErrorCode mapPipelineErrorCode(Exception exception) {
        // Only one level is unwrapped, and only when the cause is non-null. For example, a
        // RagRetrievalException caused by a RagApiResponseException with status 403 gives
        // RAG_UPSTREAM_AUTH, status 500 gives RAG_UPSTREAM_UNAVAILABLE, and a
        // RagRetrievalException with no cause gives INTERNAL.
        Throwable cause =
                exception instanceof RagRetrievalException && exception.getCause() != null
                        ? exception.getCause()
                        : exception;
        if (cause instanceof RagApiResponseException rag) {
            int status = rag.getStatusCode();
            if (status == 401 || status == 403) {
                return VisiChatErrorCode.RAG_UPSTREAM_AUTH;
            }
            return VisiChatErrorCode.RAG_UPSTREAM_UNAVAILABLE;
        }
        // This also matches IOException subclasses, whether thrown directly or as the unwrapped
        // cause.
        if (cause instanceof IOException) {
            return VisiChatErrorCode.RAG_UPSTREAM_UNAVAILABLE;
        }
        return VisiChatErrorCode.INTERNAL;
    }

    /**
     * Resolves the list of document IDs to use for RAG context, with priority collections →
     * documentIds → empty. When collection refresh fails, returns {@code null} to signal that
     * the caller should abort.
     *
     * @param req the incoming RAG chat request
     * @param context pre-built request context (required when {@code collectionIds} is set)
     * @param emitterKey the emitter key passed to the collection refresh
     * @return resolved document IDs, or {@code null} if collection refresh failed
     */
    private List<String> resolveDocumentIds(
            RagChatRequest req, RequestContext context, String emitterKey, Integer workspaceId) {
        // Collections take precedence. When collectionIds is non-empty, documentIds is ignored
        // even if it is also set.
        if (req.getCollectionIds() != null && !req.getCollectionIds().isEmpty()) {
            try {
                return collectionFreshnessService
                        .refreshAndResolveHashes(req.getCollectionIds(), context, emitterKey);
            } catch (CollectionRefreshFailedException e) {
                log.warn("Collection refresh failed for user: {}", e.getFailedFiles());
                return null;
            }
        }
        if (req.getDocumentIds() != null && !req.getDocumentIds().isEmpty()) {
            List<String> authorized =
                    visiDocumentRepository.filterHashesInWorkspace(req.getDocumentIds(), workspaceId);
            // For example, if 5 hashes are requested and 3 are visible in the workspace, this logs
            // "Dropped 2 of 5" and continues with the 3.
            if (authorized.size() < req.getDocumentIds().size()) {
                log.warn(
                        "Dropped {} of {} requested document hashes not visible in workspace {}",
                        req.getDocumentIds().size() - authorized.size(),
                        req.getDocumentIds().size(),
                        workspaceId);
            }
            return authorized;
        }
        // A null list and an empty list both give no document context, and retrieval still runs
        // with this empty list.
        return List.of();
    }

    /**
     * Ensures a Gen Ai provider is configured and enabled before processing a request.
     *
     * @throws IllegalArgumentException if no enabled provider is found
     */
    private void validateGenAiExtractProvider() {
        SystemAiSettingsResolvedDto aiSettings =
                systemAiSettingsService.getSystemAiSettings();
        // A null settings object counts as disabled.
        if (aiSettings != null && aiSettings.isEnabled()) {
            return;
        }
        throw new IllegalArgumentException("Gen Ai settings disabled");
    }

    /**
     * Validates rate limit for the given user.
     *
     * @throws VisiException if rate limit is exceeded
     */
    private void validateRateLimit(String username) {
        Bucket bucket = visiChatBucketService.resolveBucket(username);
        // Each request consumes one token from a bucket keyed by username, so the plain and RAG
        // endpoints draw from the same limit.
        if (!bucket.tryConsume(1)) {
            log.warn("Rate limit exceeded for user: {}", username);
            throw new VisiException("Rate limit exceeded.");
        }
    }

    /**
     * Validates that the user prompt is not null, empty, or blank.
     *
     * @throws VisiException if prompt is invalid
     */
    private void validatePrompt(String prompt) {
        // A null prompt, an empty prompt and a whitespace-only prompt are all rejected.
        if (StringUtils.isBlank(prompt)) {
            log.warn("Invalid prompt received: prompt is null, empty, or contains only whitespace");
            throw new VisiException("User prompt cannot be null or empty.");
        }
    }
}
