/*
 * Wraps the noun chunks NlpAnalysisService finds, in text order.
 */
package com.calvitra.analysis.nlp.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Annotations found in one text. */
@Data
@AllArgsConstructor
public class NlpAnalysisResult {
    private List<NounChunkAnnotation> nounChunks;
}
