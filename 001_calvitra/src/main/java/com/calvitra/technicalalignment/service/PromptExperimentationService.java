/*
 * Runs a trial of custom LLM prompts against one opportunity's requirement documents and saves
 * nothing. testPrompts and testPromptsWithStreaming follow the same path. They load the
 * opportunity and its documents and stream each document's paragraphs in fixed-size batches
 * through processParagraphBatchForTesting, which asks the LLM for terms and keeps those found in
 * the batch text. They then send the unique terms in slices to the synonym call and copy the
 * synonyms back onto the extracted rows. The synchronous variant returns a PromptTestResultDto,
 * the asynchronous one reports each stage as server-sent events, and convertResultsToCsv turns a
 * result into a sorted CSV.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.Opportunity;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.ExtractedTermResultDto;
import com.calvitra.technicalalignment.dto.PromptTestRequestDto;
import com.calvitra.technicalalignment.dto.PromptTestResultDto;
import com.calvitra.technicalalignment.dto.SynonymDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.dto.TermWithSynonymsDto;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Lombok supplies the log field and a constructor taking every final field, so the six
 * collaborators below are injected through that constructor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PromptExperimentationService {

    /**
     * Gives both the workspace-scoped opportunity view with its document list and the plain
     * opportunity record that supplies the title.
     */
    private final TechnicalAlignmentTermRepository termRepository;

    /**
     * Supplies each document's paragraphs as a Stream, which callers close with
     * try-with-resources.
     */
    private final NextgenDocumentParagraphRepository paragraphRepository;

    /**
     * Makes both LLM calls, term extraction and synonym generation, each with the prompt text
     * taken from the request.
     */
    private final LLMService llmService;

    /**
     * Holds the stored default prompts that getCurrentPrompts hands out.
     */
    private final PromptProvider promptProvider;

    /**
     * Parses each paragraph's stats JSONB so its text can be read.
     */
    private final ObjectMapper objectMapper;

    /**
     * Delivers progress events and the final completion signal to the client named by the
     * request's connectionId.
     */
    private final EnhancedSseService enhancedSseService;

    /**
     * Runs the whole test on the calling thread and returns the result. A missing opportunity or
     * an empty document list returns a zeroed result rather than throwing.
     */
    public PromptTestResultDto testPrompts(PromptTestRequestDto request) {
        log.info("Starting prompt testing for opportunity {} with batch size {}", 
            request.getOpportunityId(), request.getParagraphBatchSize());
        
        // This timer also covers the repository lookups, so totalDurationMs is at least the sum of
        // the two phase durations.
        long overallStartTime = System.currentTimeMillis();
        
        // Fetch opportunity with documents
        List<TaOpportunityDto> opportunities = termRepository.findOpportunityById(
            request.getOpportunityId(), 
            request.getWorkspaceId()
        );

        // The lookup is scoped to the workspace, so an opportunity from another workspace ends
        // here with the title "Unknown".
        if (opportunities == null || opportunities.isEmpty()) {
            log.warn("No opportunity found with ID {} in workspace {}", 
                request.getOpportunityId(), request.getWorkspaceId());
            return buildEmptyResult(request.getOpportunityId());
        }

        // Only the first match is used and any further entries are ignored.
        TaOpportunityDto opportunity = opportunities.get(0);
        List<TaOpportunityDocumentDto> documents = opportunity.getDocuments();
        // This second lookup has no workspace and is used only for the title. If the record is
        // absent, orElseThrow raises NoSuchElementException, which propagates out of this method.
        Opportunity opp = termRepository.findOpportunityById(request.getOpportunityId()).orElseThrow();
        
        // The title is known at this point, so the two-argument empty result carries it instead of
        // "Unknown".
        if (documents == null || documents.isEmpty()) {
            log.warn("No requirement documents found for opportunity {}", request.getOpportunityId());
            return buildEmptyResult(request.getOpportunityId(), opp.getTitle());
        }

        // Track results
        List<ExtractedTermResultDto> allExtractedTerms = new ArrayList<>();
        // Insertion order follows the document list, so the summary shows documents in processing
        // order. Two documents with the same name share one key, and the later count replaces the
        // earlier one.
        Map<String, Integer> termsPerDocument = new LinkedHashMap<>();
        // Keyed by lower-cased term, so "API" and "api" become one synonym request. The spelling
        // and category seen first are the ones kept.
        Map<String, TaExtractedTerms> termMap = new HashMap<>(); // For synonym generation
        int totalParagraphs = 0;
        // A single-element array gives the forEach lambda a counter it can change, since lambdas
        // may only capture effectively final locals. The number keeps rising across documents, so
        // every batch in the run gets a distinct number.
        int[] currentBatchNumber = {0};

        // Phase 1: Extract terms
        long extractionStartTime = System.currentTimeMillis();
        log.info("Starting term extraction for {} documents", documents.size());

        // Documents are processed one after another, and a failure in one does not stop the rest.
        for (TaOpportunityDocumentDto document : documents) {
            // A null name falls back to "Document " plus the id, for example "Document 42". The
            // summary below applies the same fallback, so its names match the termsPerDocument
            // keys.
            String documentName = document.getDocumentName() != null 
                ? document.getDocumentName() 
                : "Document " + document.getDocumentId();
            
            log.info("Processing document: {}", documentName);
            // Reset for each document; these are arrays for the same lambda-capture reason as
            // currentBatchNumber.
            int[] paragraphCounter = {0};
            int[] documentTermCounter = {0};

            // try-with-resources closes the paragraph stream even when a batch throws partway
            // through.
            try (Stream<NextgenDocumentParagraph> paragraphStream = 
                    paragraphRepository.streamParagraphsByDocumentId(document.getDocumentId())) {
                
                List<NextgenDocumentParagraph> paragraphBatch = new ArrayList<>();

                // A batch is sent as soon as it reaches exactly the requested size. With a batch
                // size of 10 and 25 paragraphs, two full batches go out inside this loop and the
                // last 5 after it, using three batch numbers.
                paragraphStream.forEach(paragraph -> {
                    paragraphBatch.add(paragraph);
                    paragraphCounter[0]++;

                    if (paragraphBatch.size() == request.getParagraphBatchSize()) {
                        int batchTerms = processParagraphBatchForTesting(
                            paragraphBatch,
                            request.getExtractionPrompt(),
                            documentName,
                            ++currentBatchNumber[0],
                            allExtractedTerms,
                            termMap
                        );
                        documentTermCounter[0] += batchTerms;
                        // The list can be cleared and reused here because
                        // processParagraphBatchForTesting has already mapped the paragraphs into
                        // its own text list.
                        paragraphBatch.clear();
                    }
                });

                // Process remaining paragraphs
                if (!paragraphBatch.isEmpty()) {
                    // The final partial batch takes the next global batch number, like a full one.
                    int batchTerms = processParagraphBatchForTesting(
                        paragraphBatch,
                        request.getExtractionPrompt(),
                        documentName,
                        ++currentBatchNumber[0],
                        allExtractedTerms,
                        termMap
                    );
                    documentTermCounter[0] += batchTerms;
                }

                // This line runs only when the whole stream succeeded. A document that fails
                // midway adds no paragraphs to the total, but rows from its finished batches stay
                // in the results.
                totalParagraphs += paragraphCounter[0];

            } catch (Exception e) {
                // The error is logged and swallowed, and the document still gets a
                // termsPerDocument entry holding the count it had reached.
                log.error("Error processing document {}: {}", documentName, e.getMessage(), e);
            }

            // Counts every accepted term row for this document, repeats across batches included.
            // totalTermsExtracted, by contrast, counts unique terms.
            termsPerDocument.put(documentName, documentTermCounter[0]);
        }

        long extractionDuration = System.currentTimeMillis() - extractionStartTime;
        // allExtractedTerms.size() counts rows, so a term found in three batches counts three
        // times here.
        log.info("Term extraction completed in {} ms. Total terms: {}", extractionDuration, allExtractedTerms.size());

        // Phase 2: Generate synonyms if we have terms
        long synonymStartTime = System.currentTimeMillis();
        int totalSynonyms = 0;

        // The synonym phase is skipped when nothing was extracted, which leaves totalSynonyms at 0
        // and the phase duration near zero. The unique terms come from HashMap values, so their
        // order across synonym batches is unspecified.
        if (!allExtractedTerms.isEmpty()) {
            log.info("Starting synonym generation for {} unique terms", termMap.size());
            
            // Convert to list for processing
            List<TaExtractedTerms> termsForSynonyms = new ArrayList<>(termMap.values());
            
            // Generate synonyms in batches
            totalSynonyms = generateSynonymsForTesting(
                termsForSynonyms,
                allExtractedTerms,
                request.getSynonymPrompt(),
                request.getSynonymBatchSize(),
                request.getSynonymCount()
            );
        }

        long synonymDuration = System.currentTimeMillis() - synonymStartTime;
        log.info("Synonym generation completed in {} ms. Total synonyms: {}", synonymDuration, totalSynonyms);

        // Measured after both phases, so the total includes the lookups and logging between them.
        long totalDuration = System.currentTimeMillis() - overallStartTime;

        // Build result
        return PromptTestResultDto.builder()
            .opportunityId(request.getOpportunityId())
            .opportunityName(opp.getTitle())
            .extractedTerms(allExtractedTerms)
            .metrics(PromptTestResultDto.ExecutionMetrics.builder()
                .extractionDurationMs(extractionDuration)
                .synonymGenerationDurationMs(synonymDuration)
                .totalDurationMs(totalDuration)
                .totalTermsExtracted(termMap.size())
                .totalSynonymsGenerated(totalSynonyms)
                .totalBatchesProcessed(currentBatchNumber[0])
                .extractionDurationFormatted(formatDuration(extractionDuration))
                .synonymDurationFormatted(formatDuration(synonymDuration))
                .totalDurationFormatted(formatDuration(totalDuration))
                .build())
            .documentsSummary(PromptTestResultDto.DocumentsSummary.builder()
                .totalDocuments(documents.size())
                .totalParagraphs(totalParagraphs)
                .documentNames(documents.stream()
                    .map(d -> d.getDocumentName() != null ? d.getDocumentName() : "Document " + d.getDocumentId())
                    .toList())
                .termsPerDocument(termsPerDocument)
                .build())
            .build();
    }

    /**
     * Turns one batch of paragraphs into verified term rows and returns how many rows it added.
     * Paragraph text comes from the stats JSON, and null or blank texts are dropped. If every text
     * is dropped, it returns 0 without calling the LLM, though the caller has already used a batch
     * number. Each accepted term adds a result row with an empty, mutable synonym list. The first
     * time its lower-cased form is seen, it also adds an entry to termMap for the synonym phase.
     */
    private int processParagraphBatchForTesting(
            List<NextgenDocumentParagraph> paragraphs, 
            String customPrompt,
            String documentName,
            int batchNumber,
            List<ExtractedTermResultDto> allExtractedTerms,
            Map<String, TaExtractedTerms> termMap) {

        // Extract text from paragraphs
        List<String> paragraphTexts = paragraphs.stream()
            .map(paragraph -> extractTextFromStats(paragraph.getStats()))
            .filter(text -> text != null && !text.trim().isEmpty())
            .toList();

        // An all-blank batch, for example paragraphs whose stats have no "text" property, ends
        // here.
        if (paragraphTexts.isEmpty()) {
            return 0;
        }

        // The joined text is used only for the containment check. Because the texts are joined
        // with single spaces, a term can also match across the end of one paragraph and the start
        // of the next.
        String combinedText = String.join(" ", paragraphTexts);

        // Call LLM with custom prompt
        List<TechnicalTermDto> terms = llmService.extractTechnicalTermsWithCustomPrompt(paragraphTexts, customPrompt);

        int termsAdded = 0;
        // A term whose text is null fails the check below and is silently discarded.
        for (TechnicalTermDto termDto : terms) {
            // Verify term actually exists in text
            if (isTermInText(termDto.getTerm(), combinedText)) {
                // Lower-cased the same way as the synonym map keys, so each row can find its
                // synonyms later.
                String termKey = termDto.getTerm().toLowerCase();
                
                // Create TaExtractedTerms for synonym generation if not already present
                if (!termMap.containsKey(termKey)) {
                    // A bare object holding only term and category, not saved here. It lets the
                    // synonym call take the same type it would receive for stored terms.
                    TaExtractedTerms tempTerm = new TaExtractedTerms();
                    tempTerm.setTerm(termDto.getTerm());
                    tempTerm.setCategory(termDto.getCategory());
                    termMap.put(termKey, tempTerm);
                }

                // Add to results
                allExtractedTerms.add(ExtractedTermResultDto.builder()
                    .term(termDto.getTerm())
                    .category(termDto.getCategory())
                    .sourceDocumentName(documentName)
                    .batchNumber(batchNumber)
                    .synonyms(new ArrayList<>()) // Will be filled in synonym phase
                    .build());

                // Terms already in termMap are counted too, so a term found in two batches adds
                // two rows and 2 to the count.
                termsAdded++;
            }
        }

        return termsAdded;
    }

    /**
     * Sends the unique terms to the LLM in slices of batchSize and builds a lower-cased
     * term-to-synonyms map from the replies. It then gives each matching result row its list. For
     * example, 23 terms with batchSize 10 produce calls for indexes 0–9, 10–19 and 20–22. The
     * return value adds up the sizes of all lists received, so a term returned in two replies
     * counts twice even though its later list replaces the earlier one in the map.
     */
    private int generateSynonymsForTesting(
            List<TaExtractedTerms> uniqueTerms,
            List<ExtractedTermResultDto> extractedTerms,
            String customPrompt,
            int batchSize,
            int synonymCount) {

        int totalSynonyms = 0;
        // Keyed by the term as the LLM echoed it, lower-cased. A row whose term the LLM spelled
        // differently finds no entry and keeps its empty list.
        Map<String, List<String>> synonymMap = new HashMap<>();

        // Process in batches
        for (int i = 0; i < uniqueTerms.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, uniqueTerms.size());
            // subList is a view of uniqueTerms, which is not modified during the loop.
            List<TaExtractedTerms> batch = uniqueTerms.subList(i, endIndex);

            // Generate synonyms using custom prompt
            List<TermWithSynonymsDto> synonymResponse = llmService.generateSynonymsWithCustomPrompt(batch, synonymCount, customPrompt);

            // A null reply skips the batch, so its terms keep empty synonym lists.
            if (synonymResponse != null) {
                for (TermWithSynonymsDto termWithSynonyms : synonymResponse) {
                    // Entries without a synonym list are skipped rather than stored, so they never
                    // overwrite an earlier list for the same term.
                    if (termWithSynonyms.getSynonyms() != null) {
                        List<String> synonymList = termWithSynonyms.getSynonyms().stream()
                            .map(SynonymDto::getSynonym)
                            .toList();
                        synonymMap.put(
                            termWithSynonyms.getTerm().toLowerCase(),
                            synonymList
                        );
                        totalSynonyms += synonymList.size();
                    }
                }
            }
        }

        // Apply synonyms to extracted terms
        for (ExtractedTermResultDto term : extractedTerms) {
            // Every row of the same term, across documents and batches, receives the same list
            // instance.
            List<String> synonyms = synonymMap.get(term.getTerm().toLowerCase());
            if (synonyms != null) {
                term.setSynonyms(synonyms);
            }
        }

        return totalSynonyms;
    }

    /**
     * Returns the "text" property of the paragraph's stats JSON. It returns null when stats are
     * null, the property is absent or parsing fails. asText yields an empty string for object or
     * array values, and the caller then filters that out as blank.
     */
    private String extractTextFromStats(JSONB stats) {
        if (stats == null) {
            return null;
        }
        try {
            JsonNode jsonNode = objectMapper.readTree(stats.data());
            if (jsonNode != null && jsonNode.has("text")) {
                return jsonNode.get("text").asText();
            }
            return null;
        } catch (Exception e) {
            // Only the message is logged, and the paragraph is dropped from its batch.
            log.error("Error extracting text from stats JSONB: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A case-insensitive substring test, so "net" counts as present inside "network". A null term
     * or text counts as absent.
     */
    private boolean isTermInText(String term, String text) {
        if (term == null || text == null) {
            return false;
        }
        String lowerText = text.toLowerCase();
        String lowerTerm = term.toLowerCase();
        return lowerText.contains(lowerTerm);
    }

    /**
     * Returns the provider's default prompts under keys named like the request's extractionPrompt
     * and synonymPrompt fields.
     */
    public Map<String, String> getCurrentPrompts() {
        Map<String, String> prompts = new HashMap<>();
        prompts.put("extractionPrompt", promptProvider.getPrompt("extract_technical_terms"));
        prompts.put("synonymPrompt", promptProvider.getPrompt("generate_synonyms"));
        return prompts;
    }

    /**
     * Used when the opportunity lookup finds nothing, so no title is available.
     */
    private PromptTestResultDto buildEmptyResult(Integer opportunityId) {
        return buildEmptyResult(opportunityId, "Unknown");
    }

    /**
     * All counts and durations are zero and all lists empty. The durations use the fixed text
     * "0s", whereas formatDuration(0) would give "0.0s".
     */
    private PromptTestResultDto buildEmptyResult(Integer opportunityId, String opportunityName) {
        return PromptTestResultDto.builder()
            .opportunityId(opportunityId)
            .opportunityName(opportunityName)
            .extractedTerms(new ArrayList<>())
            .metrics(PromptTestResultDto.ExecutionMetrics.builder()
                .extractionDurationMs(0L)
                .synonymGenerationDurationMs(0L)
                .totalDurationMs(0L)
                .totalTermsExtracted(0)
                .totalSynonymsGenerated(0)
                .totalBatchesProcessed(0)
                .extractionDurationFormatted("0s")
                .synonymDurationFormatted("0s")
                .totalDurationFormatted("0s")
                .build())
            .documentsSummary(PromptTestResultDto.DocumentsSummary.builder()
                .totalDocuments(0)
                .totalParagraphs(0)
                .documentNames(new ArrayList<>())
                .termsPerDocument(new HashMap<>())
                .build())
            .build();
    }

    /**
     * Under a minute, the value keeps one decimal: 4500 ms gives "4.5s". Otherwise whole seconds
     * are split up, with the remainder truncated. For example, 90500 ms is 90 s, giving "1m 30s",
     * and 3725000 ms is 3725 s, or 62 min, giving "1h 2m 5s".
     */
    private String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        if (seconds < 60) {
            return String.format("%.1fs", durationMs / 1000.0);
        }
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        if (minutes < 60) {
            return String.format("%dm %ds", minutes, remainingSeconds);
        }
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        return String.format("%dh %dm %ds", hours, remainingMinutes, remainingSeconds);
    }

    /**
     * Writes a header and one line per result row, repeats included, sorted case-insensitively by
     * category and then by term. All synonyms of a row share one field, joined with "; ". Every
     * line, the last included, ends with "\n".
     */
    public String convertResultsToCsv(PromptTestResultDto results) {
        StringBuilder csv = new StringBuilder();
        
        // Add header
        csv.append("Term,Category,Synonyms,Source Document\n");
        
        // Sort terms by category first, then by term alphabetically
        List<ExtractedTermResultDto> sortedTerms = new ArrayList<>(results.getExtractedTerms());
        // Sorting a copy leaves the result's own list in its original order. A null category is
        // compared as empty and therefore sorts ahead of every named category.
        sortedTerms.sort((a, b) -> {
            // First compare by category (null categories treated as empty)
            String categoryA = a.getCategory() != null ? a.getCategory() : "";
            String categoryB = b.getCategory() != null ? b.getCategory() : "";
            int categoryComparison = categoryA.compareToIgnoreCase(categoryB);
            
            if (categoryComparison != 0) {
                return categoryComparison;
            }
            
            // If categories are the same, compare by term
            String termA = a.getTerm() != null ? a.getTerm() : "";
            String termB = b.getTerm() != null ? b.getTerm() : "";
            return termA.compareToIgnoreCase(termB);
        });
        
        // Add data rows
        for (ExtractedTermResultDto term : sortedTerms) {
            // Escape fields that might contain commas
            csv.append(escapeCsvField(term.getTerm())).append(",");
            csv.append(escapeCsvField(term.getCategory())).append(",");
            
            // Join synonyms with semicolons for CSV
            String synonymsStr = term.getSynonyms() != null 
                ? String.join("; ", term.getSynonyms())
                : "";
            // The joined synonyms go through the same escaping, so one synonym containing a comma
            // makes the whole field quoted.
            csv.append(escapeCsvField(synonymsStr)).append(",");
            csv.append(escapeCsvField(term.getSourceDocumentName()));
            csv.append("\n");
        }
        
        return csv.toString();
    }
    
    /**
     * A null field becomes an empty cell. For example, a,"b" becomes "a,""b""": inner quotes are
     * doubled and the field is wrapped in quotes.
     */
    private String escapeCsvField(String field) {
        if (field == null) {
            return "";
        }
        // If field contains comma, quote, or newline, wrap in quotes and escape internal quotes
        if (field.contains(",") || field.contains("\"") || field.contains("\n")) {
            String escaped = field.replace("\"", "\"\"");
            return "\"" + escaped + "\"";
        }
        return field;
    }

    /**
     * Asynchronous variant that reports over server-sent events instead of returning a value.
     * Invoked through Spring's proxy, it runs on an executor thread. The client sees test_started,
     * then progress events carrying a stage field, then either test_complete followed by a success
     * completion, or an error event. Without a connectionId nothing can be reported, so it only
     * logs and returns.
     */
    @Async
    public void testPromptsWithStreaming(PromptTestRequestDto request) {
        String connectionId = request.getConnectionId();
        if (connectionId == null || connectionId.isEmpty()) {
            log.error("No connectionId provided for streaming prompt test");
            return;
        }

        // Any exception from here on, including the orElseThrow below, reaches the outer catch and
        // becomes an error event.
        try {
            log.info("Starting streaming prompt test for opportunity {} with connectionId {}", 
                request.getOpportunityId(), connectionId);
            
            // Send initial status
            sendProgressEvent(connectionId, "test_started", 
                Map.of("opportunityId", request.getOpportunityId(),
                       "status", "Initializing..."));

            long overallStartTime = System.currentTimeMillis();
            
            // Fetch opportunity with documents
            sendProgressEvent(connectionId, "progress", 
                Map.of("status", "Fetching opportunity documents...",
                       "stage", "initialization"));

            List<TaOpportunityDto> opportunities = termRepository.findOpportunityById(
                request.getOpportunityId(), 
                request.getWorkspaceId()
            );

            // Each early exit sends an error event and then closes the connection with status
            // "error".
            if (opportunities == null || opportunities.isEmpty()) {
                sendProgressEvent(connectionId, "error", 
                    Map.of("message", "No opportunity found"));
                enhancedSseService.complete(connectionId, Map.of("status", "error"));
                return;
            }

            TaOpportunityDto opportunity = opportunities.get(0);
            List<TaOpportunityDocumentDto> documents = opportunity.getDocuments();
            // The record is used only for its title. If it is missing, the NoSuchElementException
            // ends in the outer catch.
            Opportunity opp = termRepository.findOpportunityById(request.getOpportunityId()).orElseThrow();
            
            if (documents == null || documents.isEmpty()) {
                sendProgressEvent(connectionId, "error", 
                    Map.of("message", "No requirement documents found"));
                enhancedSseService.complete(connectionId, Map.of("status", "error"));
                return;
            }

            sendProgressEvent(connectionId, "progress", 
                Map.of("status", String.format("Found %d document(s)", documents.size()),
                       "stage", "initialization",
                       "documentsFound", documents.size()));

            // Track results
            List<ExtractedTermResultDto> allExtractedTerms = new ArrayList<>();
            Map<String, Integer> termsPerDocument = new LinkedHashMap<>();
            Map<String, TaExtractedTerms> termMap = new HashMap<>(); // For synonym generation
            int totalParagraphs = 0;
            // The same array counter as in testPrompts, numbering batches across all documents.
            int[] currentBatchNumber = {0};

            // Phase 1: Extract terms
            long extractionStartTime = System.currentTimeMillis();

            // An indexed loop, so progress messages can say, for example, "document 2 of 5".
            for (int docIndex = 0; docIndex < documents.size(); docIndex++) {
                TaOpportunityDocumentDto document = documents.get(docIndex);
                String documentName = document.getDocumentName() != null 
                    ? document.getDocumentName() 
                    : "Document " + document.getDocumentId();
                
                // Map.of throws on null values, and the name fallback above keeps documentName
                // non-null here.
                sendProgressEvent(connectionId, "progress", 
                    Map.of("status", String.format("Extracting terms from document %d of %d: %s", 
                            docIndex + 1, documents.size(), documentName),
                           "stage", "extraction",
                           "currentDocument", docIndex + 1,
                           "totalDocuments", documents.size(),
                           "documentName", documentName));

                int[] paragraphCounter = {0};
                int[] documentTermCounter = {0};

                try (Stream<NextgenDocumentParagraph> paragraphStream = 
                        paragraphRepository.streamParagraphsByDocumentId(document.getDocumentId())) {
                    
                    List<NextgenDocumentParagraph> paragraphBatch = new ArrayList<>();

                    paragraphStream.forEach(paragraph -> {
                        paragraphBatch.add(paragraph);
                        paragraphCounter[0]++;

                        if (paragraphBatch.size() == request.getParagraphBatchSize()) {
                            int batchTerms = processParagraphBatchForTesting(
                                paragraphBatch,
                                request.getExtractionPrompt(),
                                documentName,
                                ++currentBatchNumber[0],
                                allExtractedTerms,
                                termMap
                            );
                            documentTermCounter[0] += batchTerms;
                            paragraphBatch.clear();

                            // Send progress for paragraph batch
                            sendProgressEvent(connectionId, "progress", 
                                Map.of("status", String.format("Processing %s... (%d paragraphs)", 
                                        documentName, paragraphCounter[0]),
                                       "stage", "extraction",
                                       "paragraphsProcessed", paragraphCounter[0],
                                       "termsExtracted", termMap.size()));
                        }
                    });

                    // Process remaining paragraphs
                    if (!paragraphBatch.isEmpty()) {
                        // The final partial batch is processed without a progress event of its
                        // own.
                        int batchTerms = processParagraphBatchForTesting(
                            paragraphBatch,
                            request.getExtractionPrompt(),
                            documentName,
                            ++currentBatchNumber[0],
                            allExtractedTerms,
                            termMap
                        );
                        documentTermCounter[0] += batchTerms;
                    }

                    totalParagraphs += paragraphCounter[0];

                } catch (Exception e) {
                    // As in testPrompts, a failing document is logged and the test moves on to the
                    // next one.
                    log.error("Error processing document {}: {}", documentName, e.getMessage(), e);
                }

                termsPerDocument.put(documentName, documentTermCounter[0]);
            }

            long extractionDuration = System.currentTimeMillis() - extractionStartTime;
            
            // The extraction_complete stage carries the unique-term count and the raw duration in
            // milliseconds.
            sendProgressEvent(connectionId, "progress", 
                Map.of("status", String.format("Extracted %d unique terms in %s", 
                        termMap.size(), 
                        formatDuration(extractionDuration)),
                       "stage", "extraction_complete",
                       "totalTerms", termMap.size(),
                       "duration", extractionDuration));

            // Phase 2: Generate synonyms if we have terms
            long synonymStartTime = System.currentTimeMillis();
            int totalSynonyms = 0;

            // With no extracted rows, no synonym-stage event is sent and the test goes straight to
            // completion.
            if (!allExtractedTerms.isEmpty()) {
                sendProgressEvent(connectionId, "progress", 
                    Map.of("status", "Generating synonyms...",
                           "stage", "synonyms",
                           "totalTerms", termMap.size()));

                // Convert to list for processing
                List<TaExtractedTerms> termsForSynonyms = new ArrayList<>(termMap.values());
                
                // Generate synonyms in batches
                totalSynonyms = generateSynonymsForTestingWithProgress(
                    termsForSynonyms,
                    allExtractedTerms,
                    request.getSynonymPrompt(),
                    request.getSynonymBatchSize(),
                    request.getSynonymCount(),
                    connectionId
                );
            }

            long synonymDuration = System.currentTimeMillis() - synonymStartTime;
            // Includes the time spent sending progress events, so it runs longer than the
            // synchronous variant for the same work.
            long totalDuration = System.currentTimeMillis() - overallStartTime;

            // Build final result
            PromptTestResultDto results = PromptTestResultDto.builder()
                .opportunityId(request.getOpportunityId())
                .opportunityName(opp.getTitle())
                .extractedTerms(allExtractedTerms)
                .metrics(PromptTestResultDto.ExecutionMetrics.builder()
                    .extractionDurationMs(extractionDuration)
                    .synonymGenerationDurationMs(synonymDuration)
                    .totalDurationMs(totalDuration)
                    .totalTermsExtracted(termMap.size())
                    .totalSynonymsGenerated(totalSynonyms)
                    .totalBatchesProcessed(currentBatchNumber[0])
                    .extractionDurationFormatted(formatDuration(extractionDuration))
                    .synonymDurationFormatted(formatDuration(synonymDuration))
                    .totalDurationFormatted(formatDuration(totalDuration))
                    .build())
                .documentsSummary(PromptTestResultDto.DocumentsSummary.builder()
                    .totalDocuments(documents.size())
                    .totalParagraphs(totalParagraphs)
                    .documentNames(documents.stream()
                        .map(d -> d.getDocumentName() != null ? d.getDocumentName() : "Document " + d.getDocumentId())
                        .toList())
                    .termsPerDocument(termsPerDocument)
                    .build())
                .build();

            // Send completion with results
            sendProgressEvent(connectionId, "test_complete", 
                Map.of("results", results,
                       "totalDuration", totalDuration));
            // Sent only after test_complete, so the results arrive before the connection closes
            // with status "success".
            enhancedSseService.complete(connectionId, Map.of("status", "success"));
            
            log.info("Streaming prompt test completed for opportunity {}. Terms: {}, Synonyms: {}", 
                request.getOpportunityId(), termMap.size(), totalSynonyms);

        } catch (Exception e) {
            log.error("Error in streaming prompt test for opportunity {}: {}", 
                request.getOpportunityId(), e.getMessage(), e);
            // A failure after the start reaches the client as a single error event carrying the
            // exception message.
            sendProgressEvent(connectionId, "error", 
                Map.of("message", "Failed to complete test: " + e.getMessage()));
        }
    }

    /**
     * Uses the same batching, map building and copying as generateSynonymsForTesting, and sends a
     * progress event before each LLM call. For example, 23 terms with batchSize 10 give
     * totalBatches ceil(2.3) = 3, and i = 20 gives currentBatch 3.
     */
    private int generateSynonymsForTestingWithProgress(
            List<TaExtractedTerms> uniqueTerms,
            List<ExtractedTermResultDto> extractedTerms,
            String customPrompt,
            int batchSize,
            int synonymCount,
            String connectionId) {

        int totalSynonyms = 0;
        Map<String, List<String>> synonymMap = new HashMap<>();
        // The cast to double keeps the division from truncating before ceil, so a partial last
        // batch is counted.
        int totalBatches = (int) Math.ceil((double) uniqueTerms.size() / batchSize);

        // Process in batches
        for (int i = 0; i < uniqueTerms.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, uniqueTerms.size());
            List<TaExtractedTerms> batch = uniqueTerms.subList(i, endIndex);
            // Derived from the slice start: i = 0 gives batch 1 and i = 10 gives batch 2.
            int currentBatch = (i / batchSize) + 1;

            // Send progress update
            sendProgressEvent(connectionId, "progress", 
                Map.of("status", String.format("Generating synonyms for batch %d of %d...", 
                        currentBatch, totalBatches),
                       "stage", "synonyms",
                       "currentBatch", currentBatch,
                       "totalBatches", totalBatches,
                       "termsInBatch", batch.size()));

            // Generate synonyms using custom prompt
            List<TermWithSynonymsDto> synonymResponse = llmService.generateSynonymsWithCustomPrompt(batch, synonymCount, customPrompt);

            if (synonymResponse != null) {
                for (TermWithSynonymsDto termWithSynonyms : synonymResponse) {
                    if (termWithSynonyms.getSynonyms() != null) {
                        List<String> synonymList = termWithSynonyms.getSynonyms().stream()
                            .map(SynonymDto::getSynonym)
                            .toList();
                        synonymMap.put(
                            termWithSynonyms.getTerm().toLowerCase(),
                            synonymList
                        );
                        totalSynonyms += synonymList.size();
                    }
                }
            }
        }

        // Apply synonyms to extracted terms
        for (ExtractedTermResultDto term : extractedTerms) {
            // Rows whose term has no entry in the map keep the empty list created during
            // extraction.
            List<String> synonyms = synonymMap.get(term.getTerm().toLowerCase());
            if (synonyms != null) {
                term.setSynonyms(synonyms);
            }
        }

        return totalSynonyms;
    }

    /**
     * Send failures are logged and swallowed, so losing the client does not stop the test. The
     * fourth argument is passed as null.
     */
    private void sendProgressEvent(String connectionId, String eventType, Map<String, Object> data) {
        try {
            enhancedSseService.sendMessage(connectionId, eventType, data, null);
        } catch (Exception e) {
            log.error("Failed to send progress event {} to connectionId {}: {}", 
                eventType, connectionId, e.getMessage());
        }
    }
}
