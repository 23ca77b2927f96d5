/*
 * Pairs a term id, kept as a string, with that term's opportunity frequency for a single paragraph
 * hit.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One paragraph hit of a term, with the term's opportunity frequency. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParagraphHitData {
    private String termId;
    private Integer frequencyCount;
}
