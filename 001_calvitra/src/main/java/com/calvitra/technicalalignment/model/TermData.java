/*
 * Holds two counts of one term: how often it occurs in the opportunity and its hit total.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A term's opportunity frequency and its hits. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TermData {
    private Integer frequencyCount;
    private Integer hits;
}
