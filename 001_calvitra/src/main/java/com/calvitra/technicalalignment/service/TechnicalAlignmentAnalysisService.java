/*
 * Validates a start request, records the analysis with its contracts JSON and document links, and
 * hands it to the job scheduler. Reads assemble the owner's latest analysis from its status,
 * terms, documents and contract hits. Scores are recomputed on every read rather than stored per
 * term. Hits are regrouped per contract document, scored per term category by ScoringService, and
 * combined into each document's total. storeLastScore runs the same chain, so the stored average
 * matches what a read at that moment would show.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.technicalalignment.dto.ContractCategoryViewDto;
import com.calvitra.technicalalignment.dto.ContractScoreDto;
import com.calvitra.technicalalignment.dto.TaAnalysisDto;
import com.calvitra.technicalalignment.dto.TaAnalysisStartRequestDto;
import com.calvitra.technicalalignment.dto.TaContractDto;
import com.calvitra.technicalalignment.dto.TaLastScore;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.job.TaAnalysisJobScheduler;
import com.calvitra.technicalalignment.model.ContractDocumentData;
import com.calvitra.technicalalignment.model.HitData;
import com.calvitra.technicalalignment.owner.TaDocumentSource;
import com.calvitra.technicalalignment.owner.TaDocumentSourceRegistry;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentDocumentRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Starts an owner's analysis as a Quartz job (TaAnalysisJobScheduler), reads the owner's latest
 * analysis with its terms and contract scores, and stores the score of a finished analysis in
 * ta_analyses.last_score, which best fit shows (OpportunityService).
 */
@Service
@RequiredArgsConstructor
public class TechnicalAlignmentAnalysisService {

    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    private final TechnicalAlignmentAnalysisStatusRepository statusRepository;
    private final TechnicalAlignmentTermRepository termRepository;
    private final TechnicalAlignmentDocumentRepository documentRepository;
    private final TaDocumentSourceRegistry documentSourceRegistry;
    private final TaAnalysisJobScheduler jobScheduler;
    private final ScoringService scoringService;
    private final ObjectMapper objectMapper;

    /** The SSE flow of the analysis's events (TechnicalAlignmentProcessingService). */
    public static String flowId(Integer analysisId) {
        // The flow id depends only on the analysis id; for example, 42 gives "ta-analysis-42".
        return "ta-analysis-" + analysisId;
    }

    /**
     * Creates an analysis of the owner's documents (those among documentIds, all of them when none
     * are given) against the contracts, with its IN_PROGRESS status, and schedules it. Refused
     * while an analysis of the owner is in progress (409), and for an owner without documents in
     * the workspace or a contract of another workspace (404).
     */
    public TaAnalysisDto startAnalysis(TaOwnerType ownerType, Integer ownerId, Integer workspaceId,
            TaAnalysisStartRequestDto request) {
        if (statusRepository.findAnalysisInProgressForOwner(ownerType, ownerId, workspaceId).isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "An analysis of this owner is in progress");
        }
        TaDocumentSource source = documentSourceRegistry.get(ownerType);
        // A null or empty documentIds takes all of the owner's documents in the workspace;
        // otherwise only the listed ids are taken.
        List<TaOpportunityDto> owners = request.getDocumentIds() == null || request.getDocumentIds().isEmpty()
                ? source.findDocuments(ownerId, workspaceId)
                : source.findDocumentsByIds(ownerId, workspaceId, request.getDocumentIds().toArray(new Integer[0]));
        // Owners without a document list are skipped, and distinct() links a document listed twice
        // only once.
        List<Integer> documentIds = owners.stream().filter(owner -> owner.getDocuments() != null)
                .flatMap(owner -> owner.getDocuments().stream()).map(TaOpportunityDocumentDto::getDocumentId).distinct().toList();
        if (documentIds.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No documents of " + ownerType + " " + ownerId + " in this workspace");
        }
        // Null contracts count as an empty list, which the workspace check accepts. A contract
        // without an id makes the row count and the id count differ, so it is refused as unknown.
        List<TaContractDto> contracts = Objects.requireNonNullElse(request.getContracts(), List.of());
        if (!analysisRepository.areContractsOfWorkspace(contracts.stream().map(TaContractDto::getId).toList(), workspaceId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown contract");
        }

        // The request's contracts are stored as JSON with their document lists. Later scoring
        // reads the contract documents only from this JSON.
        Integer analysisId = analysisRepository.create(workspaceId, ownerType, ownerId,
                JSONB.jsonb(objectMapper.valueToTree(contracts).toString()));
        // The extraction takes the documents linked here (TermExtractionService).
        analysisRepository.linkDocumentsToAnalysis(analysisId, documentIds);
        // Scheduling comes last, so the job finds the row and its document links already in place.
        jobScheduler.scheduleAnalysis(analysisId);
        return TaAnalysisDto.builder().analysisId(analysisId).ownerType(ownerType).ownerId(ownerId)
                .flowId(flowId(analysisId)).status(TechnicalAlignmentProcessingService.IN_PROGRESS).build();
    }

    /** The id of the owner's latest analysis; 404 when it has none. */
    public Integer getLatestAnalysisId(TaOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        return latest(ownerType, ownerId, workspaceId).getId();
    }

    /** The owner's latest analysis with its status, documents, contracts, terms and contract scores; 404 when it has none. */
    public TaAnalysisDto getLatestAnalysis(TaOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        TaAnalyses analysis = latest(ownerType, ownerId, workspaceId);
        // If no status row exists, an empty TaAnalysisStatus is used, and the status fields come
        // back null instead of failing.
        TaAnalysisStatus status = statusRepository.findStatusByAnalysisId(analysis.getId()).orElseGet(TaAnalysisStatus::new);
        List<TaExtractedTerms> terms = termRepository.findByAnalysisId(analysis.getId());
        // The hits are read once and shared by the per-term contracts, the category scores and the
        // contract scores.
        Map<Integer, List<HitData>> hitsByTerm = termRepository.findContractHitsByTerm(analysis.getId());
        List<TaContractDto> contracts = contracts(analysis);
        Map<String, List<ContractScoreDto>> categoryScores = categoryScores(contracts, terms, hitsByTerm);
        return TaAnalysisDto.builder().analysisId(analysis.getId()).ownerType(ownerType).ownerId(ownerId)
                .flowId(flowId(analysis.getId())).status(status.getProcessingStatus()).errorMessage(status.getErrorMessage())
                .startedAt(status.getStartedAt()).completedAt(status.getCompletedAt())
                .documents(documentRepository.getDocumentsFromAnalysis(analysis.getId()))
                .contracts(contracts)
                .terms(terms.stream().map(term -> TaAnalysisDto.Term.builder().id(term.getId()).term(term.getTerm())
                        .category(term.getCategory()).frequencyCount(term.getFrequencyCount())
                        .synonyms(data(term.getSynonyms())).hitDetails(data(term.getHitDetails()))
                        .contracts(scoringService.buildContractHitsForTerm(hitsByTerm.getOrDefault(term.getId(), List.of()),
                                Objects.requireNonNullElse(term.getFrequencyCount(), 0)))
                        .build()).toList())
                .contractScores(contractScores(contracts, categoryScores, hitsByTerm))
                .categoryScores(categoryScores)
                .lastScore(data(analysis.getLastScore()))
                .build();
    }

    /**
     * Stores the average of the contract documents' scores as the analysis's last_score
     * (TaLastScore); an analysis without contract documents keeps none.
     */
    public void storeLastScore(TaAnalyses analysis) {
        List<TaExtractedTerms> terms = termRepository.findByAnalysisId(analysis.getId());
        Map<Integer, List<HitData>> hitsByTerm = termRepository.findContractHitsByTerm(analysis.getId());
        List<TaContractDto> contracts = contracts(analysis);
        List<ContractScoreDto> scores = contractScores(contracts, categoryScores(contracts, terms, hitsByTerm), hitsByTerm);
        if (!scores.isEmpty()) {
            TaLastScore lastScore = new TaLastScore();
            // This is the plain mean over contract documents; for example, scores 0.4 and 0.8
            // store 0.6.
            lastScore.setScorePerContractsAverage(scores.stream().mapToDouble(ContractScoreDto::getScore).average().orElse(0));
            analysisRepository.updateLastScore(analysis.getId(), JSONB.jsonb(objectMapper.valueToTree(lastScore).toString()));
        }
    }

    /** Per category of the terms, the score of each contract document (ids as strings). */
    private Map<String, List<ContractScoreDto>> categoryScores(List<TaContractDto> contracts, List<TaExtractedTerms> terms,
            Map<Integer, List<HitData>> hitsByTerm) {
        // All terms' hits are flattened and regrouped by contract document id before scoring each
        // category.
        Map<Integer, List<HitData>> hitsByDocument = hitsByTerm.values().stream().flatMap(List::stream)
                .collect(Collectors.groupingBy(HitData::getContractDocumentId));
        // Documents come from the contracts JSON, not from the hits, so a listed document without
        // any hits is still scored.
        List<ContractDocumentData> documents = contractDocumentIds(contracts).stream().map(ContractDocumentData::new).toList();
        // TreeMap keeps categories in sorted order. Every term needs a non-null category, because
        // groupingBy throws NullPointerException on a null key.
        Map<String, List<ContractScoreDto>> scores = new TreeMap<>();
        terms.stream().collect(Collectors.groupingBy(TaExtractedTerms::getCategory, Collectors.counting()))
                .forEach((category, termCount) -> scores.put(category,
                        scoringService.buildContractScoresForCategory(category, hitsByDocument, termCount.intValue(), documents)));
        return scores;
    }

    /** Each contract document's score: the mean of its category scores, with its hit count. */
    private List<ContractScoreDto> contractScores(List<TaContractDto> contracts, Map<String, List<ContractScoreDto>> categoryScores,
            Map<Integer, List<HitData>> hitsByTerm) {
        // Each document gets one entry per category, holding the sum of that category's scores
        // whose id matches. For example, category A with "5" at 0.3 and B with "5" at 0.5 gives [A
        // 0.3, B 0.5], which is then totalled and capped.
        return contractDocumentIds(contracts).stream().map(documentId -> {
            // ContractScoreDto ids are strings, so the document id is compared as text.
            String id = String.valueOf(documentId);
            List<ContractCategoryViewDto> categories = categoryScores.entrySet().stream()
                    .map(category -> new ContractCategoryViewDto(category.getKey(), category.getValue().stream()
                            .filter(score -> score.getId().equals(id)).mapToDouble(ContractScoreDto::getScore).sum()))
                    .toList();
            Double score = scoringService.capScore(scoringService.calculateContractTotalScore(categories));
            // This is the document's total across all terms; for example, two terms with 3 and 4
            // hits give 7.
            int hits = hitsByTerm.values().stream().flatMap(List::stream).filter(hit -> documentId.equals(hit.getContractDocumentId()))
                    .mapToInt(HitData::getHits).sum();
            return ContractScoreDto.builder().id(id).score(score).scorePercent(scoringService.formatAsPercentage(score))
                    .count(hits).build();
        }).toList();
    }

    private static List<Integer> contractDocumentIds(List<TaContractDto> contracts) {
        // Null document ids are dropped, and a document listed under several contracts is scored
        // once.
        return contracts.stream().filter(contract -> contract.getDocuments() != null)
                .flatMap(contract -> contract.getDocuments().stream()).map(TaOpportunityDocumentDto::getDocumentId)
                .filter(Objects::nonNull).distinct().toList();
    }

    private List<TaContractDto> contracts(TaAnalyses analysis) {
        // A null contracts column means no contract documents, so no scores and no stored
        // last_score.
        if (analysis.getContracts() == null) {
            return List.of();
        }
        try {
            // A JSON literal null parses to null and is replaced by an empty list.
            return Objects.requireNonNullElse(objectMapper.readValue(analysis.getContracts().data(),
                    new TypeReference<List<TaContractDto>>() { }), List.of());
        } catch (JsonProcessingException e) {
            // Malformed stored JSON surfaces as IllegalStateException, not as a 404.
            throw new IllegalStateException("Unreadable contracts of analysis " + analysis.getId(), e);
        }
    }

    private TaAnalyses latest(TaOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        return analysisRepository.getLatestAnalysisForOwner(ownerType, ownerId, workspaceId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No analysis of " + ownerType + " " + ownerId));
    }

    private static String data(JSONB json) {
        // Gives the raw JSON text, or null when the column is null.
        return json == null ? null : json.data();
    }
}
