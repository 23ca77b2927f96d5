/*
 * Mutable row of a prompt test's term output, made with the builder or bound from JSON;
 * batchNumber is primitive and defaults to 0, while synonyms may be null.
 */
package com.calvitra.technicalalignment.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One extracted term of a prompt test, with the document and batch it came from. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExtractedTermResultDto {
    private String term;
    private String category;
    private String sourceDocumentName;
    private int batchNumber;
    private List<String> synonyms;
}
