/*
 * Carries the outcome of a prompt test for one opportunity: the extracted terms, execution metrics
 * and a summary of the documents read. Lombok generates accessors, equals/hashCode, a builder and
 * both constructors for the outer class and each nested class.
 */
package com.calvitra.technicalalignment.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para resultados de testes de prompt.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PromptTestResultDto {
    private Integer opportunityId;
    private String opportunityName;
    private List<ExtractedTermResultDto> extractedTerms;
    private ExecutionMetrics metrics;
    private DocumentsSummary documentsSummary;

    /**
     * Static nested, so it can be built with its own builder without an outer instance.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExecutionMetrics {
        private Long extractionDurationMs;
        private Long synonymGenerationDurationMs;
        private Long totalDurationMs;
        private Integer totalTermsExtracted;
        private Integer totalSynonymsGenerated;
        private Integer totalBatchesProcessed;

        // Formatted durations
        private String extractionDurationFormatted;
        /**
         * The formatted strings are separate fields and nothing here derives them from the numeric
         * durations, so callers must set both.
         */
        private String synonymDurationFormatted;
        private String totalDurationFormatted;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DocumentsSummary {
        private Integer totalDocuments;
        private Integer totalParagraphs;
        private List<String> documentNames;
        private Map<String, Integer> termsPerDocument;
    }
}
