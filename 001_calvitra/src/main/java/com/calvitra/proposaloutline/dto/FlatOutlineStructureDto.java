package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for flat outline structure.
 * All sections in one linear list - no parent-child relationships.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlatOutlineStructureDto {
    /**
     * There is no nesting here; each section's level is the only depth information this structure
     * carries.
     */
    private List<FlatOutlineSectionDto> sections;
    private String alignmentSummary;
}
