/*
 * Mutable term-and-category pair, bound from JSON through the no-argument constructor and setters
 * or made directly with both values.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One technical term the LLM found in a document, with its high-level category. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TechnicalTermDto {
    private String term;
    private String category;
}
