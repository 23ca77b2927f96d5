/*
 * start is inclusive and end exclusive, so text equals substring(start, end) of the analysed text.
 */
package com.calvitra.analysis.nlp.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** One noun chunk: its text and its character span in the analysed text. */
@Data
@AllArgsConstructor
public class NounChunkAnnotation {
    private String text;
    private int start;
    private int end;
}
