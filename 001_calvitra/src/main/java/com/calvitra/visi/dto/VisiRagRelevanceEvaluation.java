/*
 * Pairs a sufficiency verdict with an optional retry query; a null, empty or whitespace-only
 * rephrasing counts as none.
 */
package com.calvitra.visi.dto;

import org.apache.commons.lang3.StringUtils;

/** Whether retrieved chunks answer a query, and if not a rephrased query to try. */
public record VisiRagRelevanceEvaluation(boolean isSufficient, String rephrasedQuery) {

    public boolean hasRephrasedQuery() {
        return StringUtils.isNotBlank(rephrasedQuery);
    }
}
