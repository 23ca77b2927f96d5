/*
 * One row of a shredding report's term view, built with Lombok's builder; the paragraph index,
 * sentence index and section number say where the text sits.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One paragraph, sentence or section of a shredding report: its text, the dictionary terms found
 * in it with their hits, and its review criticality and notes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShreddingTermInstancesResponse {
    /** The report paragraph's id (the first paragraph's for a section). */
    private Integer paragraphId;
    private Integer paragraphIndex;
    private Integer sentenceIndex;
    private String sectionNumber;
    private String text;
    private List<String> terms;
    /**
     * This is a primitive int, so a builder that never sets it leaves it at 0 rather than null,
     * unlike the boxed fields.
     */
    private int hits;
    private String criticality;
    private String notes;
}
