/*
 * Mutable holder of review updates keyed by sheet name. The LinkedHashMap starts empty and keeps
 * sheets in insertion order.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.ComparedParagraphUpdateDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** A saved review: per sheet name, one update for each of the sheet's compared paragraphs, in order. */
@Data
public class CompareReportReview {
    private Map<String, List<ComparedParagraphUpdateDTO>> paragraphUpdates = new LinkedHashMap<>();
}
