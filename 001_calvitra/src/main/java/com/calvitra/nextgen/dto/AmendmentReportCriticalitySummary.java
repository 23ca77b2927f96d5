package com.calvitra.nextgen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** Count of an amendment report's paragraphs per criticality. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmendmentReportCriticalitySummary {
    private Map<String, Integer> counts = new LinkedHashMap<>();
}
