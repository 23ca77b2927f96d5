/*
 * Reads each workspace document's paragraph texts from stored stats JSON, sends them to the LLM in
 * fixed-size batches with the classification prompt, and appends each paragraph to the text of the
 * label it gets. The notify callback receives a progress message before every batch. The result
 * holds, per label, the joined text trimmed and capped in length, and, per document, the set of
 * labels its paragraphs received. LLM failures and interrupts end the run with
 * IllegalStateException.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.proposaloutline.dto.ClassificationResult;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.technicalalignment.service.LLMService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * First step of AI outline generation: streams the paragraphs of the chosen documents, has the LLM
 * label them in batches with the solicitation section they belong to (Section L instructions,
 * Section M evaluation, ...), and gathers the text per label.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalDocumentStreamingService {

    /**
     * Paragraphs per LLM call; the prompt asks for zero-based indexes, so indexes restart at 0 in
     * every batch.
     */
    private static final int BATCH_SIZE = 300;
    /**
     * Cap on each label's joined text, 96,000 characters; text beyond it is cut off.
     */
    private static final int MAX_SECTION_CHARS = 24000 * 4;
    private static final String DEFAULT_LABEL = "Other";
    /**
     * Any label the LLM returns outside this set is counted as Other.
     */
    private static final Set<String> LABELS = Set.of("Section L", "Section M", "Section C", "Section H", "Section B", DEFAULT_LABEL);

    private static final String CLASSIFICATION_PROMPT = """
            You classify paragraphs of a government solicitation by the part of the solicitation they belong to.
            Labels:
            - "Section L": instructions to offerors (proposal format, volumes, page limits, what to submit)
            - "Section M": evaluation factors and how proposals are evaluated
            - "Section C": statement of work, performance work statement, requirements
            - "Section H": special contract requirements
            - "Section B": supplies or services and prices, contract line items
            - "Other": anything else
            Return a JSON object whose keys are the zero-based indexes of the paragraphs (as strings) and whose values are the labels.
            Paragraphs (JSON array):
            %s
            """;

    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final LLMService llmService;
    private final ObjectMapper objectMapper;

    /** The prompt template used for classification; {@code %s} takes the paragraphs as a JSON array. */
    public static String getDefaultClassificationPrompt() {
        return CLASSIFICATION_PROMPT;
    }

    /**
     * Classifies the paragraphs of the documents (those of the workspace; others are skipped) and
     * returns the text per label, each cut to the per-section limit, and the labels per document.
     */
    public ClassificationResult aggregateAndClassifyDocuments(List<Integer> documentIds, Integer workspaceId,
                                                              BiConsumer<ProposalOutlineEventType, String> notify) {
        // Insertion order keeps labels in the order first seen, which is the order of sections in
        // the result.
        Map<String, StringBuilder> textByLabel = new LinkedHashMap<>();
        Map<Integer, Set<String>> documentMapping = new HashMap<>();
        for (Integer documentId : documentIds) {
            // A document outside the workspace is skipped with a warning instead of failing the
            // run, and gets no mapping entry.
            if (nextgenDocumentRepository.findByIdAndWorkspace(documentId, workspaceId) == null) {
                log.warn("Document {} is not in workspace {}, skipped", documentId, workspaceId);
                continue;
            }
            List<String> paragraphs = readParagraphs(documentId);
            // Ceiling division: 301 paragraphs give 2 batches (300 and 1); 0 paragraphs give 0
            // batches, so a document without text sends no LLM call and gets no mapping entry.
            int batches = (paragraphs.size() + BATCH_SIZE - 1) / BATCH_SIZE;
            Set<String> labels = new LinkedHashSet<>();
            for (int b = 0; b < batches; b++) {
                notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING,
                        String.format("Classifying document %d: batch %d of %d", documentId, b + 1, batches));
                // For b = 2 this takes paragraphs 600 to 899; the last batch ends at the list
                // size.
                List<String> batch = paragraphs.subList(b * BATCH_SIZE, Math.min(paragraphs.size(), (b + 1) * BATCH_SIZE));
                Map<String, String> byIndex = classify(batch);
                for (int i = 0; i < batch.size(); i++) {
                    // A paragraph the LLM left out of its answer falls back to Other, so every
                    // paragraph lands under exactly one label.
                    String label = byIndex.getOrDefault(String.valueOf(i), DEFAULT_LABEL);
                    if (!LABELS.contains(label)) {
                        label = DEFAULT_LABEL;
                    }
                    labels.add(label);
                    // Paragraphs are joined by a blank line; documents sharing a label append to
                    // one builder in document order.
                    textByLabel.computeIfAbsent(label, l -> new StringBuilder()).append(batch.get(i)).append("\n\n");
                }
            }
            if (!labels.isEmpty()) {
                documentMapping.put(documentId, labels);
            }
        }
        Map<String, String> sections = new LinkedHashMap<>();
        textByLabel.forEach((label, text) -> {
            // Trimming drops the final blank line before the length check.
            String content = text.toString().trim();
            if (!content.isEmpty()) {
                // The cut is at exactly 96,000 characters, which can fall mid-word or
                // mid-paragraph.
                sections.put(label, content.length() > MAX_SECTION_CHARS ? content.substring(0, MAX_SECTION_CHARS) : content);
            }
        });
        return new ClassificationResult(sections, documentMapping);
    }

    private Map<String, String> classify(List<String> batch) {
        try {
            // Waits on the future, so batches run one after another; the LLM gets a copy rather
            // than the subList view.
            return llmService.classifyParagraphBatch(new ArrayList<>(batch), CLASSIFICATION_PROMPT).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to an unchecked exception, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Paragraph classification interrupted", e);
        } catch (ExecutionException e) {
            // The new exception takes its message from the cause and keeps the cause.
            throw new IllegalStateException("Paragraph classification failed: " + e.getCause().getMessage(), e.getCause());
        }
    }

    /** Paragraph texts in document order, from the stats fields text, content or paragraph; blanks left out. */
    private List<String> readParagraphs(Integer documentId) {
        List<String> paragraphs = new ArrayList<>();
        // try-with-resources closes the stream once all rows are read, even if parsing throws.
        try (Stream<String> stats = paragraphRepository.streamParagraphsStatsByDocumentId(documentId)) {
            stats.forEach(json -> {
                String text = paragraphText(json);
                if (text != null && !text.isBlank()) {
                    paragraphs.add(text);
                }
            });
        }
        return paragraphs;
    }

    /**
     * Returns the first of text, content or paragraph that is present and not JSON null; asText
     * turns numbers into strings and gives empty text for objects and arrays, which readParagraphs
     * drops as blank. Invalid JSON logs a warning and yields null.
     */
    private String paragraphText(String statsJson) {
        try {
            JsonNode stats = objectMapper.readTree(statsJson);
            for (String field : List.of("text", "content", "paragraph")) {
                JsonNode node = stats.get(field);
                if (node != null && !node.isNull()) {
                    return node.asText();
                }
            }
        } catch (Exception e) {
            log.warn("Unreadable paragraph stats: {}", e.getMessage());
        }
        return null;
    }
}
