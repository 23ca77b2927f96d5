/*
 * Carries one proposal id and one document list with two variants, A and B, of both the
 * classification prompt and the outline generation prompt, so one request holds both sides.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DevTestComparisonRequestDto {
    private Integer proposalId;
    private List<Integer> documentIds;
    private String classificationPromptA;
    private String classificationPromptB;
    private String outlineGenerationPromptA;
    private String outlineGenerationPromptB;
}
