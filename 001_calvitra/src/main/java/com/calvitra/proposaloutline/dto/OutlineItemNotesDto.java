/*
 * Three free-text notes for an outline item: compliance notes, SOW requirements and an evaluation
 * factor, all nullable strings.
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutlineItemNotesDto {
    private String complianceNotes;
    private String sowRequirements;
    private String evaluationFactor;
}
