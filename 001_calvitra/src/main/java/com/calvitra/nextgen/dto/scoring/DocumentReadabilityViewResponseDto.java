/*
 * Readability view of one entity: its id and type, the two averages, and one DocumentScore per
 * document.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Readability of an entity's scanned documents (latest scanned version of each) and their word-weighted averages. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentReadabilityViewResponseDto {
    private Integer entityId;
    private String entityType;
    private Double averageFleschReadingEase;
    private Double averageFleschKincaidGrade;
    private List<DocumentScore> documents;

    /**
     * One document's row; wordCount is its weight in the averages, so a 300-word document counts
     * three times as much as a 100-word one.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DocumentScore {
        private Integer documentId;
        private String title;
        private Integer versionId;
        private Integer wordCount;
        private Double fleschReadingEase;
        private Double fleschKincaidGrade;
    }
}
