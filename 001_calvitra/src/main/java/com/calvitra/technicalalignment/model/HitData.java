/*
 * Holds one term's summed hits in one contract document, with the term's category and opportunity
 * frequency. The term repository's contract-hit query builds it, and the analysis service's
 * scoring reads it.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Hits of a term (with its category and opportunity frequency) in one contract document. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HitData {
    private String term;
    private String category;
    private Integer frequencyCount;
    private Integer hits;
    private Integer contractDocumentId;
}
