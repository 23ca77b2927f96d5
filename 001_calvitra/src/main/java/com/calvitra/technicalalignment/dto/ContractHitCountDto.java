/*
 * Immutable value made with the builder; the numeric score and its preformatted percent string
 * travel together, and each may be null.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Builder;
import lombok.Value;

/** Hits of one term in one contract document, against the term's hits in the opportunity. */
@Value
@Builder
public class ContractHitCountDto {
    String id;
    Integer count;
    Double score;
    String scorePercent;
}
