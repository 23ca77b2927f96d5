package com.calvitra.technicalalignment.llm.advisor;

import com.calvitra.technicalalignment.service.JsonRepairService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;

/**
 * {@link CallAdvisor} that guards {@code ChatClient.entity(...)} calls against malformed
 * JSON responses from the LLM.
 * <p>
 * Behaviour: on every call, pulls the raw LLM response text out of the
 * {@link ChatResponse}, skips repair if the response is not JSON-shaped, and invokes
 * {@link JsonRepairService#validateAndRepairOrThrow(String, String, String,
 * JsonRepairService.JsonType)}. If the JSON was already valid, the original
 * {@link ChatResponse} surfaces unchanged. If it was repaired, a fresh response is
 * built from the repaired text.
 * <p>
 * On repair failure the advisor logs a warning and passes the original response through.
 * <p>
 * Order is 200, after {@link TokenUsageAuditAdvisor} at 100.
 */
@Slf4j
@RequiredArgsConstructor
public class JsonRepairAdvisor implements CallAdvisor {

    private static final String OPERATION_NAME = "ChatClient entity";
    /**
     * Must stay above TokenUsageAuditAdvisor's 100 to keep the order stated in the class comment.
     */
    private static final int ORDER = 200;

    private final JsonRepairService jsonRepairService;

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
        // The repair only post-processes the result of the rest of the chain; the request is
        // passed on unchanged.
        ChatClientResponse clientResponse = chain.nextCall(request);
        ChatResponse chatResponse = clientResponse.chatResponse();
        if (chatResponse == null) {
            return clientResponse;
        }
        // Only the first generation is inspected.
        String original = chatResponse.getResult().getOutput().getText();
        String trimmed = original == null ? "" : original.trim();
        // The JSON type is taken from the first non-whitespace character, e.g. "  [1,2]" gives
        // ARRAY. Null or blank text maps to '\0' and skips repair.
        JsonRepairService.JsonType type = switch (trimmed.isEmpty() ? '\0' : trimmed.charAt(0)) {
            case '{' -> JsonRepairService.JsonType.OBJECT;
            case '[' -> JsonRepairService.JsonType.ARRAY;
            default -> null;
        };
        if (type == null) {
            // Not JSON-shaped — let downstream handle it.
            return clientResponse;
        }

        try {
            // The untrimmed text is passed, so surrounding whitespace counts as a change in the
            // comparison below.
            String repaired = jsonRepairService.validateAndRepairOrThrow(
                    original, original, OPERATION_NAME, type);
            // Unchanged text returns the original response object, keeping all of its generations.
            if (repaired.equals(original)) {
                return clientResponse;
            }
            // Repaired — build a fresh ChatResponse so the downstream
            // converter sees the fixed text.
            ChatResponse newChatResponse = new ChatResponse(
                    java.util.List.of(new Generation(new AssistantMessage(repaired))),
                    chatResponse.getMetadata());
            // The rebuilt response keeps the old metadata and advisor context but carries only the
            // single repaired generation.
            return ChatClientResponse.builder()
                    .chatResponse(newChatResponse)
                    .context(clientResponse.context())
                    .build();
        } catch (Exception e) {
            // Repair failed — let the original response flow downstream so the
            // caller's exception-handling path can kick in. Exceptions thrown by
            // JsonRepairService.validateAndRepairOrThrow are swallowed here to
            // preserve pass-through behaviour.
            log.warn("JsonRepairAdvisor pass-through after repair failure: {}", e.getMessage());
            // Any exception, not just repair failures, ends in pass-through; nothing is rethrown
            // from here.
            return clientResponse;
        }
    }
}
