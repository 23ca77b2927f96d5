/*
 * One risk or ambiguity: its RiskAmbiguityType, a description and a recommendation, all nullable.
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
public class RiskAmbiguityDto {
    private RiskAmbiguityType type;
    private String description;
    private String recommendation;
}
