/*
 * Runs Visi chat requests on the visiTaskExecutor pool and relays the model's answer to the client
 * as server-sent events addressed by emitterKey. Plain chat takes two model passes. A planner call
 * may return a strategy. A generation call then sends the system prompt, prior turns from chat
 * memory, and the user prompt with that strategy appended. RAG chat sends the citation-rules
 * prompt and routes the model text through a CitationStreamingHandler, which forwards the text and
 * then sends citation metadata. Both paths choose streaming or one blocking call from the resolved
 * AI settings, store a memory turn on success, and close the emitter; failures become an error
 * event followed by completion.
 */
package com.calvitra.visi.service;

import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.visi.dto.RetrievalNotice;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.dto.VisiChatPlan;
import com.calvitra.visi.exception.VisiChatErrorCode;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Asynchronous service for generating text with Spring AI
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiAsyncService {
  /**
   * System message for plain chat generation only; the trailing \s escape keeps a final space that
   * a text block would otherwise strip from the last line.
   */
  private static final String SYSTEM_PROMPT =
      """
          You are Visi, the AI writing assistant for CalviTra. Your purpose is to help users create impactful, and professional business content. Thoroughly research the topic and provide comprehensive and well-informed responses. You are an expert in effective business communication. Use markdown in your response. Do not use emojis or other pictographic characters in your responses. Do not enclosed your response into a markdown block ( three backtick )\s""";
  /**
   * System message for RAG chat. It asks the model to answer only from XML sources in the user
   * turn and to cite them as §n§ with integer ids from 1, which are the markers carried in the raw
   * chunks the CitationStreamingHandler receives.
   */
  public static final String RAG_SYSTEM_PROMPT =
      """
          You are a helpful AI assistant specialized in providing accurate, well-cited answers based on provided source documents. Your task is to answer user requests using ONLY the information from the given sources.

          RESPONSE RULES:
          1. Use ONLY information from the provided sources
          2. ALWAYS cite your sources using ONLY the format §source_id§, open section sign §, the value of the source id and close the section sign §
          3. The value of the source_id MUST be the exact integer number contained in the tags <source_id> and </source_id>
          4. If the sources don't contain relevant information to fulfill the user request, respond with "We found no relevant information in this collection's files."
          5. Multiple citations §1§ §2§ and so on, can be used when combining information from different sources
          6. Do not make assumptions or add information beyond what's in the sources
          7. There is no source_id equal to 0. All source_id must be bigger than 0
          8. Before using any citation, double-check that the source_id exists in the provided sources
          9. NEVER use a source_id that isn't present in the provided XML sources
          10. All source_id must be an integer number
          11. Do not use roman numeral or floating point numbers for source_id
          12. Do not include a source list at the end of your response. The user has this information already.

          SOURCE FORMAT:
          Sources will be provided in XML format:
          <sources>
              <source>
                  <source_id>1</source_id>
                  <source_snippet>source text</source_snippet>
              </source>
          </sources>
          EXAMPLE SOURCES:
          <sources>
              <source>
                  <source_id>1</source_id>
                  <source_snippet>The Golden Gate Bridge was completed in 1937. It connects San Francisco to Marin County.</source_snippet>
              </source>
              <source>
                  <source_id>2</source_id>
                  <source_snippet>The Golden Gate Bridge is painted in "International Orange" color.</source_snippet>
              </source>
          </sources>

          EXAMPLE CORRECT RESPONSES:
          Question: "When was the Golden Gate Bridge built and what color is it?"
          Correct Response: "The Golden Gate Bridge was completed in 1937 §1§ and is painted in "International Orange" color §2§."
          Question: "How many people cross the bridge daily?"
          Correct Response: "We found no relevant information in this collection's files."
          EXAMPLE INCORRECT RESPONSES:
          Question: "When was the Golden Gate Bridge built?"
          Incorrect Response: "The Golden Gate Bridge was completed in 1937 §3§." (WRONG - source_id 3 doesn't exist in the sources)
          Correct Response: "The Golden Gate Bridge was completed in 1937 §1§."

          YOUR RESPONSE MUST:
          - Be detailed and written with clarity
          - Be formatted and well-structured based on the subject matter
          - Use markdown in your response
          - Clearly indicate when information is not available
          - Synthesize information from multiple sources when appropriate
          - ALWAYS verify that each source_id exists in the provided sources before using it
          - Double-check that each citation matches the correct source of information
          - ALWAYS use the correct format for citations, which is section sign with the source_id and section sign again. Ex: §source_id§

          CITATION VERIFICATION STEPS:
          1. Before writing a citation, look at the provided XML sources
          2. Find the exact source containing your information
          3. Use ONLY the source_id number from the <source_id> tags
          4. Verify that the citation matches the correct source of information
          5. Never use a source_id that isn't present in the provided sources
          Process user requests using the provided sources and these guidelines.""";

  /**
   * Used for the generation call in both paths; the planner call is configured in
   * VisiChatPlannerService.
   */
  private static final double DEFAULT_TEMPERATURE = 0.8;

  /**
   * Event names written to the emitter: chunk carries answer text, error a VisiChatErrorPayload,
   * progress a status string and notice a RetrievalNotice.
   */
  public static final String CHAT_CHUNK_EVENT = "visi-chat-chunk-event";
  public static final String CHAT_ERROR_EVENT = "visi-chat-error-event";
  public static final String CHAT_PROGRESS_EVENT = "visi-chat-progress-event";
  public static final String CHAT_CLARIFICATION_EVENT = "visi-chat-clarification-event";
  public static final String CHAT_CLARIFICATION_SUMMARY_EVENT =
      "visi-chat-clarification-summary-event";
  public static final String CHAT_NOTICE_EVENT = "visi-chat-notice-event";

  private final ChatModelFactory chatModelFactory;
  private final SystemAiSettingsService systemAiSettingsService;
  private final ServerSentEventsService serverSentEventsService;
  private final CitationService citationService;
  private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
  private final LlmTokenLimitResolver llmTokenLimitResolver;
  /**
   * Supplies earlier turns to both planning and generation, and receives each finished turn, so a
   * later request sees this one only after it completes.
   */
  private final VisiChatMemoryService visiChatMemoryService;
  private final VisiChatPlannerService visiChatPlannerService;

  // fallback max output tokens for Visi chat responses
  @Value("${vt.llm.visi-chat.max-tokens:4000}")
  private int maxTokens;

  /**
   * Runs a caller-built pipeline on the Visi executor. Exceptions are only logged and nothing is
   * sent to an emitter here, so a client learns of a failure only if the pipeline reports it
   * itself.
   */
  @Async("visiTaskExecutor")
  public void runRagChatPipelineAsync(Runnable pipeline) {
    try {
      pipeline.run();
    } catch (Exception e) {
      log.error("RAG chat pipeline failed: {}", e.getMessage(), e);
    }
  }

  /**
   * userPrompt is what the planner and model see, while originalUserPrompt is what gets stored in
   * memory. On the streaming path the method returns once the subscription is made, and the rest
   * happens in the stream callbacks.
   */
  @Async("visiTaskExecutor")
  public void processChatAsync(
      String username, String emitterKey, String userPrompt, String originalUserPrompt) {
    log.debug("Starting async processing of visi chat request for user: {}", username);

    try {
      SystemAiSettingsResolvedDto aiSettings = systemAiSettingsService.getSystemAiSettings();
      ChatClient chatClient = createChatClient(aiSettings);
      // Per-provider and per-model output limit, with the configured maxTokens as fallback.
      int resolvedMaxTokens = resolveVisiMaxTokens(aiSettings);

      // Pass 1: silent planning. The planner sees the prompt + chat history.
      serverSentEventsService.notify(emitterKey, CHAT_PROGRESS_EVENT, "Planning your request...");
      // History is read before the current turn is appended, so neither pass sees the prompt being
      // answered as a past turn.
      String history = visiChatMemoryService.getHistoryAsText(username);
      // plan may be null; buildUserPromptWithPlan then leaves the prompt unchanged.
      VisiChatPlan plan =
          visiChatPlannerService.plan(username, userPrompt, history, aiSettings);

      // Pass 2: generation. Prior conversation turns are injected as multi-turn messages.
      // The planner's strategy, if any, is folded into the current user turn as an
      // internal note. The original user prompt is what gets stored in memory.
      List<Message> priorMessages = visiChatMemoryService.getHistoryMessages(username);
      String resolvedUserPrompt = buildUserPromptWithPlan(userPrompt, plan);

      serverSentEventsService.notify(emitterKey, CHAT_PROGRESS_EVENT, "Composing answer...");

      // Message order is system prompt, then prior turns, then the current user turn with any
      // internal note.
      ChatClient.ChatClientRequestSpec request =
          chatClient
              .prompt()
              .system(SYSTEM_PROMPT)
              .messages(priorMessages)
              .user(resolvedUserPrompt)
              .options(
                  configuredLlmProviderResolver.buildChatOptions(
                      aiSettings.getFramework(),
                      DEFAULT_TEMPERATURE,
                      resolvedMaxTokens));

      // Streaming only subscribes and returns, whereas callChat blocks this executor thread until
      // the model replies.
      if (aiSettings.isStreaming()) {
        streamChat(request, username, emitterKey, originalUserPrompt);
      } else {
        callChat(request, username, emitterKey, originalUserPrompt);
      }

      // On the streaming path this is logged before any chunk has arrived.
      log.debug("Chat request submitted to LLM service for user: {}", username);

    } catch (Exception e) {
      // Catches failures from loading settings, planning, building the request and the blocking
      // call; the prompt is logged cut to 100 characters.
      handleProcessingError(username, emitterKey, userPrompt, e);
    }
  }

  /**
   * Example: userPrompt "Draft an email" with strategy "Keep it short" yields "Draft an
   * email\n\n[Internal note (do not mention to the user): Keep it short]". A null plan or a blank
   * strategy returns the prompt as given.
   */
  private String buildUserPromptWithPlan(String userPrompt, VisiChatPlan plan) {
    if (plan == null) {
      return userPrompt;
    }
    if (StringUtils.isNotBlank(plan.strategy())) {
      return userPrompt
          + "\n\n[Internal note (do not mention to the user): "
          + plan.strategy()
          + "]";
    }
    return userPrompt;
  }

  private void streamChat(
      ChatClient.ChatClientRequestSpec request,
      String username,
      String emitterKey,
      String originalUserPrompt) {
    // One sanitizer must span the whole stream. sanitize may return an empty string for a chunk,
    // and flush returns a remainder at the end.
    UnicodeStreamSanitizer sanitizer = new UnicodeStreamSanitizer();
    // Collects exactly the sanitized text sent to the client, so memory stores what the user saw.
    StringBuilder assistantResponseBuffer = new StringBuilder();

    request
        .stream()
        .chatResponse()
        .subscribe(
            response -> {
              // Stream responses without a result carry no text and are skipped.
              String chunk =
                  response.getResult() != null
                      ? response.getResult().getOutput().getText()
                      : null;
              if (chunk != null) {
                String sanitized = sanitizer.sanitize(chunk);
                // Empty pieces are neither buffered nor sent, so no empty chunk events reach the
                // client.
                if (!sanitized.isEmpty()) {
                  assistantResponseBuffer.append(sanitized);
                  serverSentEventsService.notify(emitterKey, CHAT_CHUNK_EVENT, sanitized);
                }
              }
            },
            error -> {
              log.error("Error in streaming callback for user: {}", username, error);
              // No memory turn is stored on error; emitStreamError also completes the emitter.
              emitStreamError(emitterKey);
            },
            () -> {
              // The held-back remainder is sent and buffered before the turn is stored, so the
              // stored answer is complete.
              String tail = sanitizer.flush();
              if (!tail.isEmpty()) {
                assistantResponseBuffer.append(tail);
                serverSentEventsService.notify(emitterKey, CHAT_CHUNK_EVENT, tail);
              }
              // Stores the original prompt, not the one carrying the internal note.
              visiChatMemoryService.appendTurn(
                  username, originalUserPrompt, assistantResponseBuffer.toString());
              log.debug("Completed chat response for user: {}", username);
              serverSentEventsService.complete(emitterKey, "");
            });
  }

  /**
   * Blocking variant of streamChat. If the model returns no text, nothing is sent or stored, but
   * the emitter is still completed. Exceptions from call() propagate to processChatAsync and
   * become an error event.
   */
  private void callChat(
      ChatClient.ChatClientRequestSpec request,
      String username,
      String emitterKey,
      String originalUserPrompt) {
    String response = extractText(request.call().chatResponse());
    if (response != null) {
      UnicodeStreamSanitizer sanitizer = new UnicodeStreamSanitizer();
      // Java evaluates left to right, so sanitize runs on the whole reply before flush releases
      // any remainder.
      String sanitized = sanitizer.sanitize(response) + sanitizer.flush();
      if (!sanitized.isEmpty()) {
        serverSentEventsService.notify(emitterKey, CHAT_CHUNK_EVENT, sanitized);
      }
      // Stores the sanitized reply even when it is empty.
      visiChatMemoryService.appendTurn(username, originalUserPrompt, sanitized);
    }
    log.debug("Completed non-streaming chat response for user: {}", username);
    serverSentEventsService.complete(emitterKey, "");
  }

  /**
   * Unlike plain chat, there is no planning pass and no history messages; the model sees only the
   * RAG system prompt and userPrompt, and originalUserPrompt is stored in memory.
   */
  @Async("visiTaskExecutor")
  public void processRagChatAsync(
      String username,
      String emitterKey,
      String userPrompt,
      String originalUserPrompt,
      List<RagDocumentChunk> documentChunks) {
    log.debug("Starting async processing of visi rag chat request for user: {}", username);

    try {
      SystemAiSettingsResolvedDto aiSettings = systemAiSettingsService.getSystemAiSettings();
      ChatClient chatClient = createChatClient(aiSettings);

      // Built before the request. The handler gets the number of chunks and three callbacks:
      // forward processed text as chunk events, finish with the final text and cited ids, and
      // report errors.
      CitationStreamingHandler handler =
          new CitationStreamingHandler(
              documentChunks.size(),
              chunk -> serverSentEventsService.notify(emitterKey, CHAT_CHUNK_EVENT, chunk),
              (finalText, citedSourceIds) -> {
                // A failure to send citation metadata does not abort the turn: the answer is still
                // stored and the emitter still completed.
                try {
                  citationService.sendCitations(
                      emitterKey, citedSourceIds, documentChunks);
                } catch (Exception e) {
                  log.warn("Failed to send citation metadata for user: {}", username, e);
                  // Sends a notice only when at least one source was cited.
                  notifyCitationsUnavailable(emitterKey, citedSourceIds);
                }
                // Store the handler's final text so future turns see the answer.
                visiChatMemoryService.appendTurn(username, originalUserPrompt, finalText);
                // Closes the emitter after citations and the memory write, so the client receives
                // citation events before completion.
                serverSentEventsService.complete(emitterKey, "");
              },
              error -> {
                log.error("Error in rag streaming callback for user: {}", username, error);
                emitStreamError(emitterKey);
              });

      int resolvedMaxTokens = resolveVisiMaxTokens(aiSettings);

      ChatClient.ChatClientRequestSpec request =
          chatClient
              .prompt()
              .system(RAG_SYSTEM_PROMPT)
              .user(userPrompt)
              .options(
                  configuredLlmProviderResolver.buildChatOptions(
                      aiSettings.getFramework(),
                      DEFAULT_TEMPERATURE,
                      resolvedMaxTokens));

      if (aiSettings.isStreaming()) {
        streamRagChat(request, handler);
      } else {
        callRagChat(request, handler);
      }

      log.debug("Rag chat request submitted to LLM service for user: {}", username);

    } catch (Exception e) {
      handleProcessingError(username, emitterKey, userPrompt, e);
    }
  }

  /**
   * Unlike streamChat, this does no Unicode sanitizing here; raw text goes straight to the
   * handler.
   */
  private void streamRagChat(
      ChatClient.ChatClientRequestSpec request, CitationStreamingHandler handler) {
    request
        .stream()
        .chatResponse()
        .subscribe(
            response -> {
              String chunk =
                  response.getResult() != null
                      ? response.getResult().getOutput().getText()
                      : null;
              if (chunk != null) {
                handler.handleChunk(chunk);
              }
            },
            error ->
                handler.handleError(
                    error instanceof Exception e ? e : new RuntimeException(error)),
            handler::handleComplete);
  }

  /**
   * Feeds the whole reply to the handler as a single chunk, then completes it. Failures are caught
   * here, so they reach the handler's error callback rather than the catch in processRagChatAsync.
   */
  private void callRagChat(
      ChatClient.ChatClientRequestSpec request, CitationStreamingHandler handler) {
    try {
      String response = extractText(request.call().chatResponse());
      if (response != null) {
        handler.handleChunk(response);
      }
      handler.handleComplete();
    } catch (Exception e) {
      handler.handleError(e);
    }
  }

  /**
   * Returns null when the response or its result is missing, which callers treat as no text.
   */
  private String extractText(ChatResponse response) {
    return response != null && response.getResult() != null
        ? response.getResult().getOutput().getText()
        : null;
  }

  /**
   * A new model and client are built per request, so changed AI settings take effect on the next
   * request.
   */
  private ChatClient createChatClient(SystemAiSettingsResolvedDto settings) {
    ChatModel chatModel = chatModelFactory.createChatModel(settings);
    return ChatClient.create(chatModel);
  }

  /**
   * The provider key and model name may each be null when the settings lack them; "visi-chat"
   * names the usage, and maxTokens is passed as the fallback.
   */
  private int resolveVisiMaxTokens(SystemAiSettingsResolvedDto aiSettings) {
    String visiProvider =
        aiSettings.getFramework() != null ? aiSettings.getFramework().getPropertyKey() : null;
    String visiModel =
        aiSettings.getSettings() != null ? aiSettings.getSettings().getModel() : null;
    return llmTokenLimitResolver.resolveMaxOutputTokens(
        visiProvider, visiModel, "visi-chat", maxTokens);
  }

  /**
   * Shared by both chat paths for failures outside the stream callbacks.
   */
  private void handleProcessingError(String username, String emitterKey, String userPrompt, Exception e) {
    log.error(
        "Error processing chat request for user: {}. Prompt: '{}'",
        username,
        StringUtils.abbreviate(userPrompt, 100),
        e);
    emitStreamError(emitterKey);
  }

  /**
   * Best-effort: its own failure is only logged, so the caller still stores the turn and completes
   * the emitter.
   */
  private void notifyCitationsUnavailable(String emitterKey, List<Integer> citedSourceIds) {
    if (citedSourceIds == null || citedSourceIds.isEmpty()) {
      return;
    }
    try {
      serverSentEventsService.notify(
          emitterKey, CHAT_NOTICE_EVENT, RetrievalNotice.citationsUnavailable());
    } catch (Exception ex) {
      log.warn("Failed to send citations-unavailable notice", ex);
    }
  }

  /**
   * The error event is sent before the emitter is completed, giving the client a reason before the
   * stream ends.
   */
  private void emitStreamError(String emitterKey) {
    VisiChatErrorPayload payload = VisiChatErrorPayload.from(VisiChatErrorCode.LLM_STREAM_ERROR);
    serverSentEventsService.notify(emitterKey, CHAT_ERROR_EVENT, payload);
    serverSentEventsService.complete(emitterKey, "");
  }
}
