/*
 * Runs one technical alignment analysis end to end for a scheduled Quartz job and keeps its status
 * record and live progress feed in step. processAnalysisViaQuartz loads the analysis, marks it
 * IN_PROGRESS with the job details, and then runs the pipeline in a fixed order: term extraction,
 * synonym generation, term frequency update, opportunity hit details and contract hits. On success
 * it stores the score and then marks the analysis COMPLETED. On any exception it marks it FAILED
 * and rethrows. Progress and failure events go to the SSE flow "ta-analysis-<id>" through a
 * callback that is also handed to the extraction and synonym services.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.TaAnalysisEventType;
import com.calvitra.technicalalignment.dto.TaContractDto;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;
import com.calvitra.technicalalignment.exception.LlmProcessingException;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TechnicalAlignmentProcessingService {
    /**
     * Status values written to the status record. COMPLETED and FAILED are the terminal ones, and
     * only they get a completedAt timestamp.
     */
    public static final String FAILED = "FAILED";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String COMPLETED = "COMPLETED";
    /**
     * Log pattern with two placeholders. Callers pass the exception as a third argument, so SLF4J
     * also logs its stack trace.
     */
    public static final String ANALYSIS_PROCESSING_ERROR_MESSAGE = "Error processing analysis {}: {}";

    /**
     * All collaborators are final and injected through the Lombok-generated constructor. The class
     * keeps no other state, so one instance serves concurrent analyses.
     */
    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    private final TechnicalAlignmentAnalysisStatusRepository analysisStatusRepository;
    private final TechnicalAlignmentTermRepository termRepository;
    private final TermExtractionService termExtractionService;
    private final SynonymGenerationService synonymGenerationService;
    private final ObjectMapper objectMapper;
    private final EnhancedSseService sseService;
    private final TechnicalAlignmentAnalysisService analysisService;

    public void processAnalysisViaQuartz(Integer analysisId, String quartzJobName, String quartzJobGroup, String quartzInstanceName) {
        log.info("Processing analysis {} via Quartz job {}/{} on instance {}",
                analysisId, quartzJobGroup, quartzJobName, quartzInstanceName);

        // If the id is not found, the method returns quietly. No status is written and no SSE
        // event is sent.
        Optional<TaAnalyses> analysisOpt = analysisRepository.findById(analysisId);
        if (analysisOpt.isEmpty()) {
            log.error("Analysis {} not found, cannot process", analysisId);
            return;
        }

        TaAnalyses analysis = analysisOpt.get();

        // This call sits outside the try block. If this status write throws, the exception
        // propagates without the FAILED update below.
        updateAnalysisStatusWithQuartzInfo(analysisId, IN_PROGRESS, quartzJobName, quartzJobGroup, quartzInstanceName);

        try {
            // Any exception from the pipeline or from storeLastScore lands in the catch block.
            // There the status becomes FAILED and the error message is stored, even if that
            // message is null.
            processAnalysis(analysis);
            // The score is stored before COMPLETED, so a client that reads COMPLETED finds it.
            analysisService.storeLastScore(analysis);
            updateAnalysisStatus(analysisId, COMPLETED);
        } catch (Exception e) {
            log.error(ANALYSIS_PROCESSING_ERROR_MESSAGE, analysisId, e.getMessage(), e);
            updateAnalysisStatusWithError(analysisId, FAILED, e.getMessage());
            throw e;
        }
    }

    private void processAnalysis(TaAnalyses analysis) {
        Integer analysisId = analysis.getId();
        // The explicit cast gives var a target type for the lambda. The lambda captures
        // analysisId, so every step and collaborator that calls notify publishes to this
        // analysis's flow.
        var notify = (BiConsumer<TaAnalysisEventType, String>) (eventType, message) ->
                sendNotificationToSse(analysisId, eventType, message);

        log.info("Starting processing for analysis {}", analysisId);

        try {
            // Each step is timed with wall-clock milliseconds, only for the log lines. startTime
            // is reused, so each duration covers just its own step.
            long startTime = System.currentTimeMillis();
            List<TaExtractedTerms> extractedTerms = extractTermsStep(analysis, notify);
            long extractionDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Term extraction completed in {}", analysisId, formatDuration(extractionDuration));

            // An empty result stops the pipeline before synonym generation. The exception type
            // routes it to the TERM_EXTRACTION_FAILED error code below.
            if (extractedTerms.isEmpty()) {
                throw new LlmProcessingException("Analysis produced zero terms from all documents");
            }

            startTime = System.currentTimeMillis();
            generateSynonymsStep(extractedTerms, analysis, notify);
            long synonymDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Synonym generation completed in {}", analysisId, formatDuration(synonymDuration));

            startTime = System.currentTimeMillis();
            updateTermFrequenciesStep(extractedTerms, analysis);
            long frequencyDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Term frequency update completed in {}", analysisId, formatDuration(frequencyDuration));

            startTime = System.currentTimeMillis();
            populateOpportunityHitDetailsStep(analysis, notify);
            long opportunityHitsDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Opportunity hit details population completed in {}", analysisId, formatDuration(opportunityHitsDuration));

            startTime = System.currentTimeMillis();
            processContractsStep(analysis, notify);
            long contractProcessingDuration = System.currentTimeMillis() - startTime;
            log.info("Analysis {}: Contract processing completed in {}", analysisId, formatDuration(contractProcessingDuration));

            // Mark analysis as complete
            notify.accept(TaAnalysisEventType.ANALYSIS_COMPLETED, "Analysis completed successfully");
            log.info("Successfully completed analysis {}", analysisId);

        } catch (LlmProcessingException e) {
            log.error(ANALYSIS_PROCESSING_ERROR_MESSAGE, analysisId, e.getMessage(), e);
            sendFailureNotificationToSse(analysisId, e.getMessage(), TechnicalAlignmentErrorCode.TERM_EXTRACTION_FAILED);
            throw e;
        } catch (Exception e) {
            log.error(ANALYSIS_PROCESSING_ERROR_MESSAGE, analysisId, e.getMessage(), e);
            sendFailureNotificationToSse(analysisId, e.getMessage(), TechnicalAlignmentErrorCode.UNKNOWN_ERROR);
            throw e;
        }
    }

    /**
     * Brackets the extraction with STARTED and COMPLETED events. The callback is passed through,
     * so the extraction service can emit events of its own in between. The COMPLETED message
     * carries the term count.
     */
    private List<TaExtractedTerms> extractTermsStep(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        notificationCallback.accept(TaAnalysisEventType.TERMS_EXTRACTION_STARTED,
                "Starting terms extraction from the opportunity documents");
        List<TaExtractedTerms> extractedTerms = termExtractionService.extractTermsFromOwnerDocuments(analysis,
                notificationCallback);
        notificationCallback.accept(TaAnalysisEventType.TERMS_EXTRACTION_COMPLETED,
                "Extracted " + extractedTerms.size() + " terms");
        log.info("Extracted {} terms from opportunity documents", extractedTerms.size());
        return extractedTerms;
    }

    /**
     * This step sends no events itself. Any synonym progress comes from the synonym service
     * through the passed callback.
     */
    private int generateSynonymsStep(List<TaExtractedTerms> extractedTerms,
            TaAnalyses analysis,
            BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        return synonymGenerationService.processTermsForSynonyms(extractedTerms, analysis, notificationCallback);
    }

    /**
     * Runs after synonym generation and before hit details, using the same term list from
     * extraction.
     */
    private void updateTermFrequenciesStep(List<TaExtractedTerms> extractedTerms, TaAnalyses analysis) {
        termExtractionService.updateTermsFrequencyCount(extractedTerms, analysis);
        log.debug("Updated term frequency counts for {} terms", extractedTerms.size());
    }

    private void populateOpportunityHitDetailsStep(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        notificationCallback.accept(TaAnalysisEventType.OPPORTUNITY_HITS_STARTED,
                "Populating opportunity hit details");
        log.info("Populating opportunity hit details for analysis {}", analysis.getId());

        // The repository builds the hit details for the whole analysis from its id and returns
        // them keyed by term id. Each key is then loaded and updated one at a time.
        Map<Integer, JSONB> opportunityHitsMap = termRepository.createOpportunityHitsForTerms(analysis.getId());

        // Update each analysis term with its hit details
        opportunityHitsMap.forEach((opportunityId, hitDetailsJsonb) -> {
            // Errors are caught per entry, so one failed update is logged and the rest still run.
            // Ids with no matching term are skipped. The completion message counts every map
            // entry, including skipped or failed ones.
            try {
                Optional<TaExtractedTerms> opportunityOpt = termRepository.findById(opportunityId);
                if (opportunityOpt.isPresent()) {
                    TaExtractedTerms opportunity = opportunityOpt.get();
                    opportunity.setHitDetails(hitDetailsJsonb);
                    termRepository.update(opportunity);
                    log.debug("Updated hit details for opportunity {}", opportunityId);
                }
            } catch (Exception e) {
                log.error("Error updating hit details for opportunity {}: {}", opportunityId, e.getMessage(), e);
            }
        });

        notificationCallback.accept(TaAnalysisEventType.OPPORTUNITY_HITS_COMPLETE,
                "Populated hit details for " + opportunityHitsMap.size() + " terms");
        log.info("Populated opportunity hit details for {} terms in analysis {}", opportunityHitsMap.size(), analysis.getId());
    }


    /**
     * CONTRACT_HITS_COMPLETE follows the CONTRACT_PROCESSING_COMPLETED event sent inside
     * processAllContractDocuments.
     */
    private void processContractsStep(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        processAllContractDocuments(analysis, notificationCallback);
        notificationCallback.accept(TaAnalysisEventType.CONTRACT_HITS_COMPLETE, "Extracted contract hits");
    }

    private void processAllContractDocuments(TaAnalyses analysis, BiConsumer<TaAnalysisEventType, String> notificationCallback) {
        log.info("Processing contract documents for analysis {}", analysis.getId());

        // Count total documents across all contracts
        int totalDocuments = 0;
        // The contract JSON is parsed only to count documents for the start message. A contract
        // with a null document list counts as zero. For example, contracts with 3 documents and
        // with none give 3. Any parse failure, including null contracts data, leaves the count at
        // 0 and processing continues.
        try {
            List<TaContractDto> contracts = objectMapper.readValue(
                    analysis.getContracts().data(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, TaContractDto.class)
            );
            totalDocuments = contracts.stream()
                    .mapToInt(contract -> contract.getDocuments() != null ? contract.getDocuments().size() : 0)
                    .sum();
        } catch (Exception e) {
            log.warn("Could not parse contracts for document count: {}", e.getMessage());
        }

        // Notify contract processing start with document count
        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.CONTRACT_PROCESSING_STARTED,
                    "Starting contract document processing for " + totalDocuments + " documents");
        }

        // Contract hits are created by the repository from the analysis id, independent of the
        // list parsed above. A null return is reported as 0 hits.
        Integer hitCount = termRepository.createContractHitsFromAnalysis(analysis.getId());

        // Notify contract processing complete
        if (notificationCallback != null) {
            notificationCallback.accept(TaAnalysisEventType.CONTRACT_PROCESSING_COMPLETED,
                    "Completed contract document processing - created " + (hitCount != null ? hitCount : 0) + " term hits");
        }

        log.info("Completed contract document processing for analysis {}", analysis.getId());
    }

    /**
     * Updates only an existing status record and never creates one. A missing record is logged as
     * a warning and the status change is dropped. IN_PROGRESS leaves completedAt untouched.
     */
    private void updateAnalysisStatus(Integer analysisId, String status) {
        Optional<TaAnalysisStatus> existingStatus = analysisStatusRepository.findStatusByAnalysisId(analysisId);

        if (existingStatus.isPresent()) {
            TaAnalysisStatus analysisStatus = existingStatus.get();
            analysisStatus.setProcessingStatus(status);

            if (COMPLETED.equals(status) || FAILED.equals(status)) {
                analysisStatus.setCompletedAt(OffsetDateTime.now());
            }

            analysisStatusRepository.update(analysisStatus);
            log.info("Updated analysis {} status to {}", analysisId, status);
        } else {
            log.warn("Could not find status record for analysis {}", analysisId);
        }
    }

    /**
     * Unlike the other status updates, this delegates straight to a repository method with no
     * lookup. Whether a missing record is handled is up to the repository.
     */
    private void updateAnalysisStatusWithQuartzInfo(Integer analysisId, String status, String quartzJobName, String quartzJobGroup, String quartzInstanceName) {
        analysisStatusRepository.updateStatusWithQuartzInfo(analysisId, status, quartzJobName, quartzJobGroup, quartzInstanceName);
        log.info("Updated analysis {} status to {} with Quartz info (job={}/{}, instance={})",
                analysisId, status, quartzJobGroup, quartzJobName, quartzInstanceName);
    }

    /**
     * Stamps completedAt for whatever status it is given. Its only caller passes FAILED.
     */
    private void updateAnalysisStatusWithError(Integer analysisId, String status, String errorMessage) {
        Optional<TaAnalysisStatus> existingStatus = analysisStatusRepository.findStatusByAnalysisId(analysisId);

        if (existingStatus.isPresent()) {
            TaAnalysisStatus analysisStatus = existingStatus.get();
            analysisStatus.setProcessingStatus(status);
            analysisStatus.setErrorMessage(errorMessage);
            analysisStatus.setCompletedAt(OffsetDateTime.now());

            analysisStatusRepository.update(analysisStatus);
            log.info("Updated analysis {} status to {} with error: {}", analysisId, status, errorMessage);
        } else {
            log.warn("Could not find status record for analysis {}", analysisId);
        }
    }

    private void sendNotificationToSse(Integer analysisId, TaAnalysisEventType event, String message) {
        // Map.of throws NullPointerException on null values, so message must be non-null.
        // getOperationTitle always returns a value.
        Map<String, String> messageData = Map.of(
                "message", message,
                "title", getOperationTitle(event),
                "eventType", event.getValue()
        );

        // The flow id must match the id clients subscribe to. The failure path builds the same
        // string.
        String flowId = "ta-analysis-" + analysisId;
        sseService.broadcastToFlow(flowId, event.getValue(), messageData);

        log.debug("Broadcast SSE message to flow id: {}, event: {}", flowId, event.getValue());
    }

    private void sendFailureNotificationToSse(Integer analysisId, String internalMessage, TechnicalAlignmentErrorCode errorCode) {
        // The user-facing text from the error code is sent alongside the raw internal message. A
        // client can show either one, and errorCode lets it branch without parsing text.
        String userMessage = TechnicalAlignmentErrorMessageProvider.getUserFriendlyMessage(errorCode);

        Map<String, String> messageData = Map.of(
                "message", "Analysis failed: " + internalMessage,
                "title", "Analysis Failed",
                "eventType", TaAnalysisEventType.ANALYSIS_FAILED.getValue(),
                "userMessage", userMessage,
                "errorCode", errorCode.getCode()
        );

        String flowId = "ta-analysis-" + analysisId;
        sseService.broadcastToFlow(flowId, TaAnalysisEventType.ANALYSIS_FAILED.getValue(), messageData);

        log.debug("Broadcast SSE failure message to flow id: {}, errorCode: {}", flowId, errorCode.getCode());
    }

    private String getOperationTitle(TaAnalysisEventType eventType) {
        // A switch expression over an enum must cover every constant. Adding a TaAnalysisEventType
        // value without a case here stops compilation.
        return switch (eventType) {
            case TERMS_EXTRACTION_STARTED, TERMS_EXTRACTION_COMPLETED -> "Term Extraction";
            case DOCUMENT_EXTRACTION_STARTED, DOCUMENT_EXTRACTION_COMPLETED -> "Document Processing";
            case SYNONYMS_GENERATION_STARTED, SYNONYMS_GENERATION_COMPLETED, SYNONYMS_COMPLETE -> "Synonym Generation";
            case OPPORTUNITY_HITS_STARTED -> "Mapping Opportunity terms";
            case OPPORTUNITY_HITS_COMPLETE -> "Mapping Opportunity terms finished";
            case CONTRACT_PROCESSING_STARTED, CONTRACT_PROCESSING_COMPLETED, CONTRACT_HITS_COMPLETE -> "Contract Processing";
            case ANALYSIS_COMPLETED -> "Analysis Complete";
            case ANALYSIS_FAILED -> "Analysis Failed";
        };
    }

    /**
     * Durations under one minute show tenths, e.g. 45300 ms gives "45.3s". Longer ones truncate to
     * whole units: 125000 ms gives 2m 5s, and 3725000 ms gives 3725 s, 62 min, then "1h 2m 5s".
     * Because seconds is truncated first, 59999 ms still takes the first branch and prints
     * "60.0s". String.format uses the default locale, so the decimal separator can vary.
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
}
