/*
 * A recursive section tree in which subsections holds more OutlineSectionDto objects; the Integer
 * id and the String sectionId are separate fields.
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
public class OutlineSectionDto {
    private Integer id;
    private String sectionId;
    private String title;
    private String rationale;
    private String evaluationFactor;
    private String sowRequirements;
    private String complianceNotes;
    private List<OutlineSectionDto> subsections;
}
