/*
 * Mutable term-and-score pair; score is a primitive double, so it is never null and defaults to
 * 0.0.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A term of a contract view with its score. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractTermViewDto {
    private String term;
    private double score;
}
