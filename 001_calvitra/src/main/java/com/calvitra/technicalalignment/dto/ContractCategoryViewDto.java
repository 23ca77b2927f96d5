/*
 * Mutable category-and-score pair; the primitive score defaults to 0.0 when JSON leaves it out.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A category of a contract view with its score. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractCategoryViewDto {
    private String category;
    private double score;
}
