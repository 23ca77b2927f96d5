/*
 * Like the comparison request but with a single prompt of each kind; deleteExisting is primitive,
 * so it is false when absent.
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
public class DevTestGenerateRequestDto {
    private Integer proposalId;
    private List<Integer> documentIds;
    private boolean deleteExisting;
    private String classificationPrompt;
    private String outlineGenerationPrompt;
}
