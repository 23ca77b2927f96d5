package com.calvitra.technicalalignment.service;

import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.dto.TermWithSynonymsDto;
import com.calvitra.technicalalignment.llm.ParagraphClassifier;
import com.calvitra.technicalalignment.llm.ProposalOutlineGenerator;
import com.calvitra.technicalalignment.llm.SynonymGenerator;
import com.calvitra.technicalalignment.llm.TechnicalTermExtractor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Service for LLM (Large Language Model) operations.
 * Provides a clean, testable interface for LLM interactions.
 * This service delegates to specialized LLM components for different operations.
 */
@Service
@RequiredArgsConstructor
public class LLMService {

    /**
     * Every method forwards straight to one of these components. This class adds no validation,
     * retries or JSON repair of its own.
     */
    private final TechnicalTermExtractor technicalTermExtractor;
    private final SynonymGenerator synonymGenerator;
    private final ParagraphClassifier paragraphClassifier;
    private final ProposalOutlineGenerator proposalOutlineGenerator;


    /**
     * Extract technical terms from paragraphs.
     *
     * @param paragraphTexts List of paragraph texts
     * @return List of extracted technical terms
     */
    public List<TechnicalTermDto> extractTechnicalTerms(List<String> paragraphTexts) {
        return technicalTermExtractor.extract(paragraphTexts);
    }

    /**
     * Extract technical terms with a custom prompt.
     *
     * @param paragraphTexts List of paragraph texts
     * @param customPrompt Custom prompt to use for extraction
     * @return List of extracted technical terms
     */
    public List<TechnicalTermDto> extractTechnicalTermsWithCustomPrompt(List<String> paragraphTexts, String customPrompt) {
        return technicalTermExtractor.extractWithCustomPrompt(paragraphTexts, customPrompt);
    }

    /**
     * Generate synonyms for technical terms.
     *
     * @param terms        List of technical terms to generate synonyms for
     * @param analysis     The analysis the terms belong to
     * @param synonymCount Number of synonyms to generate per term
     * @return List of terms with their synonyms
     */
    public List<TermWithSynonymsDto> generateSynonyms(List<TaExtractedTerms> terms, TaAnalyses analysis, int synonymCount) {
        // Only this variant passes the analysis to the generator. The custom-prompt variant
        // receives no analysis.
        return synonymGenerator.generate(terms, analysis, synonymCount);
    }

    /**
     * Generate synonyms with a custom prompt.
     *
     * @param terms List of technical terms to generate synonyms for
     * @param synonymCount Number of synonyms to generate per term
     * @param customPrompt Custom prompt to use for synonym generation
     * @return List of terms with their synonyms
     */
    public List<TermWithSynonymsDto> generateSynonymsWithCustomPrompt(List<TaExtractedTerms> terms, int synonymCount, String customPrompt) {
        return synonymGenerator.generateWithCustomPrompt(terms, synonymCount, customPrompt);
    }

    /**
     * Classify a batch of paragraphs using LLM.
     *
     * @param paragraphs List of paragraph texts to classify
     * @param prompt Classification prompt
     * @return Map of paragraph text to classification result
     */
    public CompletableFuture<Map<String, String>> classifyParagraphBatch(List<String> paragraphs, String prompt) {
        // The future comes straight from the classifier without waiting, so callers must join or
        // compose it before reading the map.
        return paragraphClassifier.classifyBatch(paragraphs, prompt);
    }

    /**
     * Classify short document text using LLM.
     *
     * @param documentText Document text to classify
     * @param prompt Classification prompt
     * @return Classification result
     */
    public String classifyDocumentText(String documentText, String prompt) {
        // Unlike the batch call, this returns the result synchronously.
        return paragraphClassifier.classifyDocumentText(documentText, prompt);
    }

    /**
     * Generate a proposal outline using LLM.
     *
     * @param prompt The prompt to send to the LLM
     * @return The generated proposal outline
     */
    public CompletableFuture<String> generateProposalOutline(String prompt) {
        // The future is returned as the generator gives it. Completion and failures surface
        // through the future, not through this method.
        return proposalOutlineGenerator.generate(prompt);
    }
}
