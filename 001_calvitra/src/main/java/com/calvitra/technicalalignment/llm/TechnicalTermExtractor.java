package com.calvitra.technicalalignment.llm;

import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.service.PromptProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.template.st.StTemplateRenderer;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * LLM-backed Term Extractor.
 * <p>
 * Asks the configured {@code termExtractionChatClient} to extract technical terms from the given paragraphs. The
 * LLM response is parsed into a list of {@link TechnicalTermDto} entries.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TechnicalTermExtractor {

    private static final String OPERATION_NAME = "Term extraction";

    /**
     * The anonymous subclass keeps the generic element type at runtime, so the response binds to a
     * List of TechnicalTermDto and not to raw maps.
     */
    private static final ParameterizedTypeReference<List<TechnicalTermDto>> TECHNICAL_TERM_LIST_TYPE = new ParameterizedTypeReference<>() {
    };

    @Qualifier("termExtractionChatClient")
    private final ChatClient chatClient;
    private final PromptProvider promptProvider;

    /**
     * Extracts technical terms from the given paragraphs using a LLM.
     *
     * @param paragraphTexts A list of text strings, where each string represents a paragraph.
     * @return A list of {@link TechnicalTermDto} objects containing the technical terms extracted from all paragraphs.
     */
    public List<TechnicalTermDto> extract(List<String> paragraphTexts) {
        // Null or empty input returns a new mutable list without loading a prompt or calling the
        // LLM.
        if (paragraphTexts == null || paragraphTexts.isEmpty()) {
            return new ArrayList<>();
        }
        // On this path LLM and parsing failures reach the caller as LlmProcessingException; only
        // the custom-prompt variant turns them into an empty list.
        String promptTemplate = promptProvider.getPrompt("extract_technical_terms");
        return doExtract(paragraphTexts, promptTemplate);
    }

    /**
     * Extracts technical terms using a custom prompt template. Returns an empty list on LLM processing failures instead
     * of throwing.
     *
     * @param paragraphTexts the paragraphs to send to the extractor
     * @param customPrompt   an arbitrary prompt template
     * @return a list of parsed technical terms, or an empty list when extraction fails
     */
    public List<TechnicalTermDto> extractWithCustomPrompt(List<String> paragraphTexts, String customPrompt) {
        if (paragraphTexts == null || paragraphTexts.isEmpty()) {
            return new ArrayList<>();
        }
        // doExtract wraps every failure from the call in LlmProcessingException, so this single
        // catch covers them all.
        try {
            return doExtract(paragraphTexts, customPrompt);
        } catch (LlmProcessingException e) {
            log.error("Custom-prompt term extraction failed: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Core extraction logic shared by {@link #extract} and {@link #extractWithCustomPrompt}.
     *
     * @param paragraphTexts   the paragraph bodies to join and send to the LLM
     * @param promptTemplate   the prompt template to render against the joined text
     * @return a list of parsed {@link TechnicalTermDto} entries, possibly empty if the LLM returns null
     * @throws LlmProcessingException if the prompt rendering, the LLM call or the response parsing fails
     */
    private List<TechnicalTermDto> doExtract(List<String> paragraphTexts, String promptTemplate) {
        // Paragraphs are joined with one newline, e.g. ["ab", "cd"] gives "ab\ncd" (5 characters).
        // The joined text fills <documentText>, and <contextHint> is always rendered blank.
        String combinedText = String.join("\n", paragraphTexts);
        log.info("Extracting technical terms from {} paragraphs ({} characters)", paragraphTexts.size(), combinedText.length());

        try {
            // Use StringTemplate to avoid conflicts with literal braces in JSON schema
            Prompt aiPrompt = PromptTemplate.builder()
                    // Pin the renderer to angle-bracket delimiters so '{}' braces in
                    // the template are treated as literal characters instead of
                    // template placeholders.
                    .renderer(StTemplateRenderer.builder()
                            .startDelimiterToken('<')
                            .endDelimiterToken('>')
                            .build())
                    .template(promptTemplate)
                    .build()
                    .create(Map.of(
                            "documentText", combinedText,
                            "contextHint", ""
                    ));
            List<TechnicalTermDto> terms = chatClient.prompt(aiPrompt)
                    .call()
                    .entity(TECHNICAL_TERM_LIST_TYPE);
            log.info("Extracted {} technical terms", terms == null ? 0 : terms.size());
            // A null entity becomes an empty mutable list, so callers never receive null.
            return terms != null ? terms : new ArrayList<>();
        } catch (LlmProcessingException e) {
            // Rethrown as-is so an existing LlmProcessingException is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new LlmProcessingException("Failed to complete " + OPERATION_NAME + ": " + e.getMessage(), e);
        }
    }
}
