package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for flat outline section output.
 * Holds the section's structural metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlatOutlineSectionDto {
    private Integer id;
    private String title;
    /**
     * Sections hold no parent reference, so nesting can only be read from level together with
     * orderIndex.
     */
    private Integer level;
    private Integer orderIndex;
    /**
     * Kept as free text, not a number.
     */
    private String pageLimit;
    private String evaluationFactor;
    private String sowRequirements;
    private String complianceNotes;
    private String sectionId;
    private String rationale;  // Why this heading was detected (e.g., "Numbered section: 1.11", "Bold formatted with all caps")
    private Integer nextgenDocumentId;
    private String nextgenFileName;
}
