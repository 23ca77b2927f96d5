/*
 * Lombok generates accessors, a builder and both constructors. AcronymService fills every field
 * except criticality and notes, which stay null there.
 */
package com.calvitra.acronym;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of an acronym report: the acronym, its definition and status ("Defined", "Not defined",
 * "Used before definition", "Repeated definition" or "Conflicting definitions"), where it is first
 * used (paragraph index, location and text), how often it occurs, and its review.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcronymTableRow {
    private String name;
    private String definition;
    private String status;
    /**
     * Zero-based; location shows it plus one, so index 0 reads "Paragraph 1".
     */
    private Integer paragraphIndex;
    private String location;
    private String paragraph;
    private int occurrences;
    private String criticality;
    private String notes;
}
