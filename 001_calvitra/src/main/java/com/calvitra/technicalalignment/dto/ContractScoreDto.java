/*
 * Immutable per-document score with boxed fields, so any field left unset in the builder is null.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Builder;
import lombok.Value;

/** Score of one contract document within a category. */
@Value
@Builder
public class ContractScoreDto {
    String id;
    Double score;
    String scorePercent;
    Integer count;
}
