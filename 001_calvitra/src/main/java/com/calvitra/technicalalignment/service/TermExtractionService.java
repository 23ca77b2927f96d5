package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.technicalalignment.dto.TaAnalysisEventType;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.owner.TaDocumentSource;
import com.calvitra.technicalalignment.owner.TaDocumentSourceRegistry;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentDocumentRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;

/**
 * Service for extracting technical terms from owner documents using the LLM.
 * Processes paragraphs in batches, skips terms already stored for the analysis,
 * and saves the new ones.
 * Also updates the frequency count of the extracted terms.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TermExtractionService {

    private final TechnicalAlignmentTermRepository termRepository;
    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    private final TechnicalAlignmentDocumentRepository documentRepository;
    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final LLMService llmService;
    private final ObjectMapper objectMapper;
    private final TaDocumentSourceRegistry documentSourceRegistry;

    /**
     * Number of paragraphs sent to the LLM in one call. For example, a document with 2500
     * paragraphs is sent as batches of 1100, 1100 and 300.
     */
    private static final int PARAGRAPH_BATCH_SIZE = 1100;

    /**
     * Extracts technical terms from an analysis's owner documents.
     *
     * @param analysis The analysis to extract terms for
     * @param notificationCallback Optional callback for status notifications
     * @return List of extracted technical terms
     */
    public List<TaExtractedTerms> extractTermsFromOwnerDocuments(TaAnalyses analysis,
            BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        List<TaExtractedTerms> extractedTerms = new ArrayList<>();
        List<String> failedDocuments = new ArrayList<>();

        TaOwnerType ownerType = analysis.getOwnerType();
        TaDocumentSource documentSource = documentSourceRegistry.get(ownerType);

        // Get all documents from the owner
        List<TaOpportunityDto> opportunities = documentSource.findDocuments(analysis.getOwnerId(), analysis.getWorkspaceId());

        // Check if document IDs were already stored for this analysis by a previous run
        List<Integer> storedDocumentIds = documentRepository.getDocumentIdsFromAnalysis(analysis.getId());

        // A previous run already linked documents to this analysis, so that same set is reloaded
        // by ID. The list fetched above is only kept when nothing is stored yet, so a rerun works
        // on the documents it started with.
        if (storedDocumentIds != null && !storedDocumentIds.isEmpty()) {
            // If we already have stored document IDs, get full document details from those IDs
            log.info("Using {} stored documents for analysis {}", storedDocumentIds.size(), analysis.getId());
            opportunities = documentSource.findDocumentsByIds(
                    analysis.getOwnerId(), analysis.getWorkspaceId(),
                    storedDocumentIds.toArray(new Integer[0]));
        } else {
            // If we don't have stored document IDs, resolve them from the owner and store them
            List<Integer> resolvedDocIds = opportunities.stream()
                    .filter(opp -> opp.getDocuments() != null)
                    .flatMap(opp -> opp.getDocuments().stream())
                    .map(TaOpportunityDocumentDto::getDocumentId)
                    .toList();

            // Documents are linked only when at least one was found. An owner with no documents
            // leaves nothing stored, and the next run resolves the documents again.
            if (!resolvedDocIds.isEmpty()) {
                analysisRepository.linkDocumentsToAnalysis(analysis.getId(), resolvedDocIds);
                log.info("Stored {} resolved document IDs for analysis {}", resolvedDocIds.size(), analysis.getId());
            }
        }

        int totalDocuments = 0;

        // The list from either lookup is guarded for null and empty. Opportunities without
        // documents add nothing to totalDocuments.
        if (opportunities != null && !opportunities.isEmpty()) {
            for (TaOpportunityDto opportunity : opportunities) {
                if (opportunity.getDocuments() != null) {
                    for (TaOpportunityDocumentDto document : opportunity.getDocuments()) {
                        totalDocuments++;
                        processDocument(document, analysis, extractedTerms, failedDocuments, notificationCallback);
                    }
                }
            }
        }

        // The whole extraction fails only when every document failed. With zero documents nothing
        // fails, so an empty list is returned instead of an exception.
        if (!failedDocuments.isEmpty() && failedDocuments.size() == totalDocuments) {
            throw new LlmProcessingException(
                    "Term extraction failed for all " + totalDocuments + " documents: " +
                    String.join(", ", failedDocuments));
        }

        // On partial failure the terms from the documents that succeeded are still returned.
        if (!failedDocuments.isEmpty()) {
            log.warn("Term extraction failed for {} of {} documents: {}", failedDocuments.size(), totalDocuments, String.join(", ", failedDocuments));
        }

        return extractedTerms;
    }

    /**
     * Processes a single document by extracting terms from its paragraphs.
     */
    private void processDocument(TaOpportunityDocumentDto document,
                                  TaAnalyses analysis,
                                  List<TaExtractedTerms> extractedTerms,
                                  List<String> failedDocuments,
                                  BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        Integer documentId = document.getDocumentId();
        String documentName = document.getDocumentName() != null ? document.getDocumentName() : ("Document " + documentId);
        // The list is shared across documents, so this document's count is the growth from this
        // starting size.
        int initialTermCount = extractedTerms.size();

        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.DOCUMENT_EXTRACTION_STARTED,
                    "Starting term extraction for document: " + documentName);
        }
        log.info("Processing document {} for technical term extraction", documentId);

        // try-with-resources closes the paragraph stream even when a batch throws.
        try (Stream<NextgenDocumentParagraph> paragraphStream =
             paragraphRepository.streamParagraphsByDocumentId(documentId)) {

            List<NextgenDocumentParagraph> paragraphBatch = new ArrayList<>();

            // The lambda cannot reassign a local, so one list is filled and cleared between
            // batches. Each batch is handed over only when it reaches exactly
            // PARAGRAPH_BATCH_SIZE.
            paragraphStream.forEach(paragraph -> {
                paragraphBatch.add(paragraph);

                if (paragraphBatch.size() == PARAGRAPH_BATCH_SIZE) {
                    processParagraphBatch(paragraphBatch, analysis, extractedTerms);
                    paragraphBatch.clear();
                }
            });

            // Process remaining paragraphs if any
            if (!paragraphBatch.isEmpty()) {
                processParagraphBatch(paragraphBatch, analysis, extractedTerms);
            }

            int termsExtracted = extractedTerms.size() - initialTermCount;
            if (notificationCallback != null) {
                notificationCallback.accept(TaAnalysisEventType.DOCUMENT_EXTRACTION_COMPLETED,
                        "Completed term extraction for document: " + documentName + " - extracted " + termsExtracted + " terms");
            }

        } catch (LlmProcessingException e) {
            log.error("LLM extraction failed for document {} ({}): {}", documentId, documentName, e.getMessage(), e);
            failedDocuments.add(documentName);
        } catch (Exception e) {
            log.error("Error processing document {}: {}", documentId, e.getMessage(), e);
            failedDocuments.add(documentName);
        }
    }

    /**
     * Processes a batch of paragraphs by extracting their content,
     * sending to LLM for term extraction, and saving unique terms.
     */
    private void processParagraphBatch(List<NextgenDocumentParagraph> paragraphs,
                                        TaAnalyses analysis,
                                        List<TaExtractedTerms> extractedTerms) {
        // Extract text from each paragraph's JSONB stats field
        List<String> paragraphTexts = paragraphs.stream()
                .map(p -> extractTextFromStats(p.getStats()))
                .filter(text -> text != null && !text.trim().isEmpty())
                .toList();

        // A batch where no paragraph has usable text makes no LLM call.
        if (paragraphTexts.isEmpty()) {
            return;
        }

        // Combined text used to validate that terms are present in the original text
        String combinedText = String.join(" ", paragraphTexts);

        List<TechnicalTermDto> terms = llmService.extractTechnicalTerms(paragraphTexts);

        for (TechnicalTermDto termDto : terms) {
            // Only terms found in the batch text are kept. The check is a case-insensitive
            // substring match, so a term also matches inside a longer word.
            if (isTermInText(termDto.getTerm(), combinedText)) {
                saveTerm(termDto, analysis.getId(), extractedTerms);
            } else {
                log.debug("Ignoring term '{}' as it was not found in the paragraph batch", termDto.getTerm());
            }
        }
    }

    /**
     * Extracts the "text" field from a JSONB stats object.
     * @param stats The JSONB stats object from the paragraph
     * @return The content string, or null if not found or error occurs
     */
    private String extractTextFromStats(JSONB stats) {
        if (stats == null) {
            return null;
        }
        try {
            // A parse error is logged and yields null. That paragraph is then dropped by the
            // blank-text filter rather than failing the batch.
            JsonNode jsonNode = objectMapper.readTree(stats.data());
            if (jsonNode != null && jsonNode.has("text")) {
                return jsonNode.get("text").asText();
            }
        } catch (Exception e) {
            log.error("Error extracting text from stats JSONB: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Validates that the term appears in the original text.
     * @param term The term from LLM response
     * @param text The original source text
     * @return true if the term appears in the text (case-insensitive)
     */
    private boolean isTermInText(String term, String text) {
        if (term == null || text == null) {
            return false;
        }
        return text.toLowerCase().contains(term.toLowerCase());
    }

    /**
     * Saves a term if it doesn't already exist for the given analysis.
     */
    private void saveTerm(TechnicalTermDto termDto, Integer analysisId, List<TaExtractedTerms> extractedTerms) {
        try {
            // Check if term already exists for this analysis; duplicates are skipped
            Optional<TaExtractedTerms> existingTerm = termRepository.findByOpportunityTermForAnAnalysis(analysisId, termDto.getTerm());

            if (!existingTerm.isPresent()) {
                // Create new term
                TaExtractedTerms newTerm = new TaExtractedTerms();
                newTerm.setTaAnalysesId(analysisId);
                newTerm.setTerm(termDto.getTerm());
                newTerm.setCategory(termDto.getCategory());
                // Every new term starts at a count of 1. updateTermsFrequencyCount replaces this
                // count later.
                newTerm.setFrequencyCount(1);

                TaExtractedTerms created = termRepository.create(newTerm);
                extractedTerms.add(created);
                log.debug("Created new term '{}' in category '{}'", termDto.getTerm(), termDto.getCategory());
            }
        } catch (Exception e) {
            log.error("Error saving term '{}': {}", termDto.getTerm(), e.getMessage(), e);
        }
    }

    /**
     * Updates the extracted terms with the count of occurrences of each term in the documents of the analysis.
     * A term's frequency count is only updated when its count is greater than zero.
     *
     * @param extractedTerms List of technical terms extracted during the analysis
     * @param analysis       The analysis the terms belong to
     */
    public void updateTermsFrequencyCount(List<TaExtractedTerms> extractedTerms, TaAnalyses analysis ) {
        if (extractedTerms != null && !extractedTerms.isEmpty()) {
            extractedTerms.forEach(term -> {
                Integer termCount = termRepository.getTermCountIntoFromOpportunitiesDocumentsInTheAnalysis(term.getTerm(), analysis.getId());
                // A null or zero count leaves the stored frequency unchanged, for example at 1 for
                // a term that was just created.
                if (termCount != null && termCount > 0) {
                    term.setFrequencyCount(termCount);
                    termRepository.update(term);
                }
            });

        } else {
            // A null or empty list only logs. No repository call is made.
            log.info("No opportunities to update term counts for");
        }
    }
}
