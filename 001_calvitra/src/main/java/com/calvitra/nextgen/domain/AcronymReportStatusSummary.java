/*
 * Same shape as the criticality summary: a JSON map of counts, with unknown properties ignored.
 */
package com.calvitra.nextgen.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** Count of an acronym report's rows per status. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcronymReportStatusSummary {
    /**
     * Starts empty and keeps insertion order.
     */
    private Map<String, Integer> counts = new LinkedHashMap<>();
}
