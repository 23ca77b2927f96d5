/*
 * Request body for shredding export options. Lombok generates accessors, equals and both
 * constructors, so the all-args constructor takes the fields in declared order, and reordering
 * them changes its signature.
 */
package com.calvitra.discovery.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Options of a shredding export: sentence rows, a row per hit, marking, hidden paragraphs and a criticality filter. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShredOptionsRequest {
    private boolean splitBySentence;
    private boolean newRowOnHit;
    private boolean highlightAllTerms;
    private boolean displayRefsInContent;
    /** Paragraph indexes left out. */
    private List<Integer> hiddenParagraphs;
    /** Criticality names, "UNMARKED" or "NOTES" (none: every paragraph). */
    private List<String> criticalityFilters;
}
