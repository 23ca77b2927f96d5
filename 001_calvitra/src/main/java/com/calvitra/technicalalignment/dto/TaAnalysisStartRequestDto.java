/*
 * Mutable request body; both lists are null, not empty, when the JSON omits them.
 */
package com.calvitra.technicalalignment.dto;

import java.util.List;

import lombok.Data;

/** Start of an analysis: the owner's documents to take (all of them when none are given) and the contracts to compare. */
@Data
public class TaAnalysisStartRequestDto {
    private List<Integer> documentIds;
    private List<TaContractDto> contracts;
}
