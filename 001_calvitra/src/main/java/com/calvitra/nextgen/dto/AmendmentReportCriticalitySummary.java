/*
 * Keeps per-criticality paragraph counts in an insertion-ordered map keyed by constant name or
 * UNMARKED. Each call moves a count by one, and unknown JSON properties are skipped when reading.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** Count of an amendment report's paragraphs per criticality. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmendmentReportCriticalitySummary {
    /** The count key of paragraphs without a criticality. */
    public static final String UNMARKED = "UNMARKED";

    private Map<String, Integer> counts = new LinkedHashMap<>();

    /** Counts one more paragraph of the criticality (null: unmarked). */
    public void handleReportCriticality(final AmendmentReportCriticality criticality) {
        // merge starts a missing key at 1 and otherwise adds 1; for example, HIGH at 2 becomes 3,
        // and a null criticality increments UNMARKED.
        counts.merge(key(criticality), 1, Integer::sum);
    }

    /** Counts one paragraph of the criticality less. */
    public void unhandleReportCriticality(final AmendmentReportCriticality criticality) {
        // A count of 1 removes the key instead of storing 0, and a missing key stays missing, so
        // no stored count falls below 1.
        counts.computeIfPresent(key(criticality), (k, n) -> n > 1 ? n - 1 : null);
    }

    private static String key(final AmendmentReportCriticality criticality) {
        return criticality == null ? UNMARKED : criticality.name();
    }
}
