package com.calvitra.technicalalignment.llm;

import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.technicalalignment.dto.TermWithSynonymsDto;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.nlp.GateTermEnricher;
import com.calvitra.technicalalignment.service.PromptProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
 * SynonymGenerator - Generates synonym variations for extracted terms using an LLM.
 * Uses Spring AI ChatClient for structured output generation.
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SynonymGenerator {

    private static final String OPERATION_NAME = "Synonym generation";

    private static final ParameterizedTypeReference<List<TermWithSynonymsDto>> SYNONYM_LIST_TYPE =
            new ParameterizedTypeReference<>() {};

    @Qualifier("synonymGenerationChatClient")
    private final ChatClient chatClient;

    private final PromptProvider promptProvider;
    private final GateTermEnricher gateTermEnricher;

    /**
     * Generates synonym variations for a list of terms.
     * Uses Spring AI ChatClient for structured LLM interaction to generate and evaluate synonyms.
     *
     * @param terms List of extracted term entities to generate synonyms for
     * @param analysis Analysis entity
     * @param synonymCount Number of synonyms to generate per term
     * @return List of TermWithSynonymsDto containing terms with their synonym variations
     */
    public List<TermWithSynonymsDto> generate(
        List<TaExtractedTerms> terms,
        TaAnalyses analysis,
        int synonymCount
    ) {
        // Null or empty input skips both the LLM call and GATE enrichment.
        if (terms == null || terms.isEmpty()) {
            return new ArrayList<>();
        }

        log.info("Generating {} synonyms for {} terms", synonymCount, terms.size());

        // Anything not handled inside returns an empty list and skips GATE enrichment. That
        // includes a failed prompt lookup, a template render error, or an enricher exception.
        try {
            String formattedTerms = formatTermsList(terms);

            List<TermWithSynonymsDto> llmResult;
            try {
                String promptTemplate = promptProvider.getPrompt("generate_synonyms");
                // A null LLM result is treated the same as an empty one.
                llmResult = Optional.ofNullable(doGenerate(formattedTerms, synonymCount, promptTemplate))
                        .orElse(new ArrayList<>());
            } catch (LlmProcessingException e) {
                // Graceful degradation: continue with empty LLM results so GATE enrichment still runs.
                log.warn("LLM synonym generation failed, degrading gracefully with GATE-only results: {}", e.getMessage());
                llmResult = new ArrayList<>();
            }

            // If LLM returned nothing (failure or genuinely empty), pre-populate from input terms
            // so GATE annotators can still attach nounPhrases/biWords to the right terms.
            List<TermWithSynonymsDto> termsWithSynonyms;
            if (llmResult.isEmpty()) {
                termsWithSynonyms = new ArrayList<>();
                // Fallback entries keep the input order and carry only the term, so the enrichers
                // have something to attach nounPhrases and biWords to.
                terms.forEach(t -> termsWithSynonyms.add(new TermWithSynonymsDto(t.getTerm())));
            } else {
                termsWithSynonyms = llmResult;
            }

            // Add noun phrases from GATE analysis
            gateTermEnricher.addNounPhrases(termsWithSynonyms);

            // Add bi-words
            gateTermEnricher.addBiWords(termsWithSynonyms);

            return termsWithSynonyms;

        } catch (Exception e) {
            log.error("Failed to generate synonyms: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Generates synonyms using a CUSTOM prompt.
     * Does NOT enrich with GATE annotations or use the stored prompt.
     * Returns an empty list if the LLM call fails.
     */
    public List<TermWithSynonymsDto> generateWithCustomPrompt(
        List<TaExtractedTerms> terms,
        int synonymCount,
        String customPrompt
    ) {
        // Unlike generate, this can return null when the LLM yields null. A template that fails to
        // render throws out of this method, because rendering happens before the wrapped call.
        if (terms == null || terms.isEmpty()) {
            return new ArrayList<>();
        }

        log.info("Generating {} synonyms for {} terms with CUSTOM PROMPT", synonymCount, terms.size());

        try {
            return doGenerate(formatTermsList(terms), synonymCount, customPrompt);
        } catch (LlmProcessingException e) {
            log.error("Custom-prompt synonym generation failed: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    private List<TermWithSynonymsDto> doGenerate(String formattedTerms, int synonymCount, String promptTemplate) {
        // Placeholders in the template are written as <synonymCount> and <terms>. Curly braces,
        // such as those in JSON examples, stay literal, but a stray '<' is read as a delimiter.
        Prompt aiPrompt = PromptTemplate.builder()
                .renderer(StTemplateRenderer.builder().startDelimiterToken('<').endDelimiterToken('>').build())
                .template(promptTemplate)
                .build()
                .create(Map.of(
                        "synonymCount", synonymCount,
                        "terms", formattedTerms
                ));

        try {
            List<TermWithSynonymsDto> result = chatClient.prompt(aiPrompt)
                    .call()
                    .entity(SYNONYM_LIST_TYPE);

            log.info("Successfully generated synonyms for {} terms",
                    result == null ? 0 : result.size());
            return result;

        } catch (LlmProcessingException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure is wrapped, so callers only need to catch
            // LlmProcessingException.
            throw new LlmProcessingException("Failed to complete " + OPERATION_NAME + ": " + e.getMessage(), e);
        }
    }

    /**
     * Formats terms list as bulleted list for prompt template.
     */
    private String formatTermsList(List<TaExtractedTerms> terms) {
        // Example: the terms "cloud" and "SLA" become "- cloud\n- SLA\n". A null term is written
        // as "- null".
        StringBuilder sb = new StringBuilder();
        for (TaExtractedTerms term : terms) {
            sb.append("- ").append(term.getTerm()).append("\n");
        }
        return sb.toString();
    }
}
