/*
 * Immutable response shape of an analysis, made with the builder. NON_NULL leaves null fields out
 * of the JSON, so an analysis that has no scores yet simply lacks those keys. The JsonRawValue
 * strings (lastScore, synonyms, hitDetails) are written into the output verbatim rather than
 * quoted, so each must hold valid JSON text or the response becomes malformed JSON.
 */
package com.calvitra.technicalalignment.dto;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRawValue;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * An owner's analysis: its status (and error), documents and contracts, its terms with their hits,
 * and the scores of the contract documents (ScoringService). SSE events go to the flow flowId.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaAnalysisDto {
    Integer analysisId;
    TaOwnerType ownerType;
    Integer ownerId;
    String flowId;
    String status;
    String errorMessage;
    OffsetDateTime startedAt;
    OffsetDateTime completedAt;
    List<DocumentInfoDto> documents;
    List<TaContractDto> contracts;
    List<Term> terms;
    /** Per contract document (id): its score over the categories, count = its hits. */
    List<ContractScoreDto> contractScores;
    /** Per category: the score of each contract document. */
    Map<String, List<ContractScoreDto>> categoryScores;
    /** The stored last_score (TaLastScore) that best fit shows. */
    @JsonRawValue
    String lastScore;

    /** A term with its synonyms, its hits in the owner's paragraphs (hitDetails) and in each contract document. */
    @Value
    @Builder
    public static class Term {
        Integer id;
        String term;
        String category;
        Integer frequencyCount;
        @JsonRawValue
        String synonyms;
        @JsonRawValue
        String hitDetails;
        List<ContractHitCountDto> contracts;
    }
}
