package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.technicalalignment.dto.SynonymDto;
import com.calvitra.technicalalignment.dto.TaAnalysisEventType;
import com.calvitra.technicalalignment.dto.TermWithSynonymsDto;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;

/**
 * SynonymGenerationService - Service for generating synonyms for extracted terms
 * 
 * This service is responsible for:
 * - Processing terms in batches to generate synonyms
 * - Storing synonyms, noun phrases and bi-words on the terms
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SynonymGenerationService {
    
    private final LLMService llmService;
    private final TechnicalAlignmentTermRepository termRepository;
    private final ObjectMapper objectMapper;
    
    /**
     * Caps the number of terms per LLM call: 250 terms become calls of 100, 100 and 50.
     */
    private static final int SYNONYM_BATCH_SIZE = 100;
    /**
     * Number of synonyms requested per term on every call.
     */
    private static final int DEFAULT_SYNONYMS_COUNT = 3;
    
    /**
     * Process terms to generate synonyms
     * 
     * @param opportunities List of terms to process
     * @param analysis TaAnalyses passed to the LLM call
     * @param notificationCallback Optional callback for sending notifications (eventType, message)
     * @return Number of synonyms generated
     */
    public int processTermsForSynonyms(List<TaExtractedTerms> opportunities, 
                                      TaAnalyses analysis,
                                      BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        
        if (opportunities == null || opportunities.isEmpty()) {
            log.info("No opportunities to process for synonyms");
            return 0;
        }
        
        log.info("Processing {} opportunities for synonym generation", opportunities.size());
        
        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.SYNONYMS_GENERATION_STARTED, 
                "Starting synonym generation for " + opportunities.size() + " terms");
        }
        
        int totalSynonyms = 0;
        
        // Each batch is a subList view of the input, so the input list must not be structurally
        // modified while this loop runs.
        for (int i = 0; i < opportunities.size(); i += SYNONYM_BATCH_SIZE) {
            int endIndex = Math.min(i + SYNONYM_BATCH_SIZE, opportunities.size());
            List<TaExtractedTerms> batch = opportunities.subList(i, endIndex);
            
            // A failing batch returns 0 and the loop moves on to the next batch. The total counts
            // only batches that returned normally.
            int batchSynonyms = processSynonymBatch(batch, analysis);
            totalSynonyms += batchSynonyms;
        }
        
        log.info("Completed synonym processing for {} opportunities - generated {} synonyms", 
            opportunities.size(), totalSynonyms);
        
        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.SYNONYMS_GENERATION_COMPLETED, 
                "Completed synonym generation - created " + totalSynonyms + " synonyms for " + opportunities.size() + " terms");
        }
        
        return totalSynonyms;
    }
    
    /**
     * Process a batch of terms to generate synonyms
     * 
     * @param terms List of terms to process
     * @param analysis TaAnalyses for LLM call
     * @return Number of synonyms generated (not just the number of terms processed)
     */
    private int processSynonymBatch(List<TaExtractedTerms> terms, TaAnalyses analysis) {
        try {
            log.info("Generating synonyms for batch of {} terms", terms.size());
            
            // Generate synonyms using LLM
            List<TermWithSynonymsDto> synonymResponse = llmService.generateSynonyms(terms, analysis, DEFAULT_SYNONYMS_COUNT);
            
            // With no response, the terms of this batch are not updated, so their stored values
            // stay as they were.
            if (synonymResponse == null || synonymResponse.isEmpty()) {
                log.warn("No synonyms generated for term batch");
                return 0;
            }
            
            // Count total synonyms generated
            int synonymCount = synonymResponse.stream()
                    .mapToInt(termWithSynonyms -> termWithSynonyms.getSynonyms() != null ? termWithSynonyms.getSynonyms().size() : 0)
                    .sum();
            
            // Create a map of term -> synonyms for quick lookup
            Map<String, List<SynonymDto>> termSynonymMap = createTermSynonymMap(synonymResponse);
            Map<String, List<String>> termToNounPhraseMap = createTermNounPhrasesMap(synonymResponse);
            Map<String, List<String>> termBiwordsMap = createTermBiWordsMap(synonymResponse);
            
            // Update each term with its synonyms and store them by term
            for (TaExtractedTerms term : terms) {
                // Normalised the same way as the map keys (trim, lowercase). A term without a
                // response entry gets empty lists, which replace any earlier values. A null term
                // throws here, and the outer catch then returns 0 for the batch, leaving the
                // remaining terms untouched.
                String cleanTerm = term.getTerm().trim().toLowerCase();
                // Get synonyms for this term
                updateTermWithSynonyms(term,
                        termSynonymMap.getOrDefault(cleanTerm, List.of()),
                        termToNounPhraseMap.getOrDefault(cleanTerm, List.of()),
                        termBiwordsMap.getOrDefault(cleanTerm, List.of()));
            }
            
            // The count comes from the LLM response. It includes synonyms for response terms that
            // match no input term, and for terms whose update failed.
            return synonymCount;
            
        } catch (Exception e) {
            log.error("Error processing synonym batch: {}", e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Create a map of cleaned term -> synonyms for quick lookup
     */
    private Map<String, List<SynonymDto>> createTermSynonymMap(List<TermWithSynonymsDto> synonymResponse) {
        Map<String, List<SynonymDto>> termSynonymMap = new HashMap<>();
        for (TermWithSynonymsDto termWithSynonyms : synonymResponse) {
            if (termWithSynonyms.getTerm() != null && termWithSynonyms.getSynonyms() != null) {
                // If two response terms normalise to the same key, the later one wins. Entries
                // with null synonyms are left out, so that term gets an empty list.
                termSynonymMap.put(termWithSynonyms.getTerm().trim().toLowerCase(), termWithSynonyms.getSynonyms());
            }
        }
        return termSynonymMap;
    }

    private void updateTermWithSynonyms(TaExtractedTerms term, List<SynonymDto> synonyms, List<String> nounPhrases,List<String> biwords) {
        // A failure is logged and swallowed per term, so the other terms in the batch are still
        // updated. Fields already set on the object stay set even if persisting fails.
        try {
            // Convert synonyms list to JSON string and set using jOOQ JSONB
            String synonymsJson = objectMapper.writeValueAsString(synonyms);
            term.setSynonyms(JSONB.jsonb(synonymsJson));
            String nounPhrasesJson = objectMapper.writeValueAsString(nounPhrases);
            term.setNounPhrases(JSONB.jsonb(nounPhrasesJson));
            String biwordsJson = objectMapper.writeValueAsString(biwords);
            term.setBiWords(JSONB.jsonb(biwordsJson));

            // Persist the updated term
            log.debug("Updating term '{}' with {} synonyms, {} nounPhrases, {} biwords", term.getTerm(), synonyms.size(), nounPhrases.size(), biwords.size());
            // One repository update per term; nothing here groups the updates of a batch.
            termRepository.update(term);

            log.debug("Successfully updated term '{}' with synonyms and nounPhrases", term.getTerm());

        } catch (Exception e) {
            log.error("Error updating term '{}' with synonyms: {}", term.getTerm(), e.getMessage(), e);
        }
    }

    /**
     * Create a map of cleaned term -> noun Phrases for quick lookup
     */
    private Map<String, List<String>> createTermNounPhrasesMap(List<TermWithSynonymsDto> synonymResponse) {
        Map<String, List<String>> termNounPhrasesMap = new HashMap<>();
        for (TermWithSynonymsDto termWithSynonyms : synonymResponse) {
            if (termWithSynonyms.getTerm() != null && termWithSynonyms.getNounPhrases() != null) {
                // Same key normalisation and last-entry-wins rule as the synonym map. A null list
                // leaves the term with an empty one.
                termNounPhrasesMap.put(termWithSynonyms.getTerm().trim().toLowerCase(), termWithSynonyms.getNounPhrases());
            }
        }
        return termNounPhrasesMap;
    }
    private Map<String, List<String>> createTermBiWordsMap(List<TermWithSynonymsDto> synonymResponse) {
        Map<String, List<String>> termBiWordsMap = new HashMap<>();
        for (TermWithSynonymsDto termWithSynonyms : synonymResponse) {
            if (termWithSynonyms.getTerm() != null && termWithSynonyms.getBiWords() != null) {
                // Same key normalisation and last-entry-wins rule as the synonym map. A null list
                // leaves the term with an empty one.
                termBiWordsMap.put(termWithSynonyms.getTerm().trim().toLowerCase(), termWithSynonyms.getBiWords());
            }
        }
        return termBiWordsMap;
    }
}
