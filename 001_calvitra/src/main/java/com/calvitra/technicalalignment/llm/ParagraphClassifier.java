package com.calvitra.technicalalignment.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.technicalalignment.exception.LlmProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * ParagraphClassifier - Classifies paragraphs into section types using LLM.
 * Uses Spring AI ChatClient for structured classification.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ParagraphClassifier {

    private static final ParameterizedTypeReference<Map<String, String>> CLASSIFICATION_MAP_TYPE =
            new ParameterizedTypeReference<>() {};

    /**
     * Labels are matched exactly and case-sensitively. Any other non-blank label is rewritten to
     * "Other".
     */
    private static final Set<String> VALID_SECTION_TYPES = Set.of(
            "Section L", "Section M", "Section C", "Section H", "Section B", "Other"
    );

    @Qualifier("classificationChatClient")
    private final ChatClient classificationChatClient;

    @Qualifier("documentClassificationChatClient")
    private final ChatClient documentClassificationChatClient;

    private final ObjectMapper objectMapper;

    /**
     * Classifies a batch of paragraphs into sections.
     *
     * Takes paragraphs sequentially and returns index-to-section mapping.
     *
     * @param paragraphs List of paragraphs to classify in sequence
     * @param prompt Classification prompt template (must contain %s for paragraphs JSON)
     * @return Map of paragraph index to section type (Section L, Section M, Section C, Section H, Section B, Other)
     */
    public CompletableFuture<Map<String, String>> classifyBatch(
            List<String> paragraphs,
            String prompt
    ) {
        // No executor is passed, so this runs on the common pool. Every Exception is caught
        // inside, so the future completes with an empty map and never exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            if (paragraphs == null || paragraphs.isEmpty()) {
                log.warn("Empty paragraph batch provided for classification");
                return new HashMap<>();
            }

            log.info("Classifying batch of {} paragraphs", paragraphs.size());

            try {
                // The paragraphs go to the prompt as a JSON array. The keys of the returned map
                // refer to positions in that array.
                String paragraphsJson = objectMapper.writeValueAsString(paragraphs);
                // The template is a format string, so a literal percent sign in it must be written
                // as %%. A malformed specifier throws, and the catch below turns that into an
                // empty map. Percent signs inside the paragraphs are safe because they are
                // arguments.
                String formattedPrompt = String.format(prompt, paragraphsJson);

                Map<String, String> classification = classificationChatClient.prompt()
                        .user(formattedPrompt)
                        .call()
                        .entity(CLASSIFICATION_MAP_TYPE);

                // The result is copied into a HashMap so that validation can put and remove
                // entries, whatever map type the converter returned.
                Map<String, String> result = classification == null
                        ? new HashMap<>()
                        : new HashMap<>(classification);

                validateClassificationResponse(result);
                log.info("Classified paragraphs into {} section types", result.size());
                return result;

            } catch (JsonProcessingException e) {
                log.error("Failed to serialize paragraphs: {}", e.getMessage());
                return new HashMap<>();
            } catch (LlmProcessingException e) {
                log.error("Failed to classify paragraph batch: {}", e.getMessage(), e);
                return new HashMap<>();
            } catch (Exception e) {
                log.error("Failed to classify paragraph batch: {}", e.getMessage(), e);
                return new HashMap<>();
            }
        });
    }

    /**
     * Classifies a single document by its content.
     *
     * Returns a document-level classification, as opposed to the per-paragraph
     * section location (Section L/M/C/H/B) produced by {@link #classifyBatch}.
     *
     * @param documentText Concatenated preview text of the document (non-empty)
     * @param prompt Classification prompt template (must contain %s for the document text)
     * @return Trimmed LLM response, or "" on blank input/response or LLM failure
     */
    public String classifyDocumentText(String documentText, String prompt) {
        // Blank input returns "" without calling the LLM.
        if (documentText == null || documentText.isBlank()) {
            log.warn("Empty document text provided for classification");
            return "";
        }

        log.info("Classifying document text: {} chars", documentText.length());

        try {
            // The document text is an argument, not part of the format string, so percent signs in
            // it are not interpreted.
            String formattedPrompt = String.format(prompt, documentText);

            String rawResponse = documentClassificationChatClient.prompt()
                    .user(formattedPrompt)
                    .call()
                    .content();

            // Callers cannot tell an empty or null response from a failure, because both yield "".
            String cleaned = rawResponse == null ? "" : rawResponse.trim();
            if (cleaned.isEmpty()) {
                log.warn("Document classification returned empty response");
            }
            return cleaned;

        } catch (Exception e) {
            log.error("Failed document classification: {}", e.getMessage(), e);
            return "";
        }
    }

    /**
     * Validates classification response and fixes invalid section labels.
     * Blank labels are removed; unknown labels are replaced with "Other".
     *
     * @param response The classification response map to validate
     */
    private void validateClassificationResponse(Map<String, String> response) {
        if (response == null || response.isEmpty()) {
            return;
        }

        // Removals are collected and applied after the loop, because removing during entrySet
        // iteration would throw ConcurrentModificationException. Replacing a value on an existing
        // key is allowed while iterating.
        List<String> invalidEntries = new ArrayList<>();

        for (Map.Entry<String, String> entry : response.entrySet()) {
            String index = entry.getKey();
            String label = entry.getValue();

            // Example: {"0":"Section L","1":"section m","2":""} becomes {"0":"Section
            // L","1":"Other"}.
            if (label == null || label.isBlank()) {
                invalidEntries.add(index);
            } else if (!VALID_SECTION_TYPES.contains(label)) {
                log.warn("Index {} has invalid label '{}', replacing with 'Other'", index, label);
                response.put(index, "Other");
            }
        }

        invalidEntries.forEach(response::remove);
    }
}
