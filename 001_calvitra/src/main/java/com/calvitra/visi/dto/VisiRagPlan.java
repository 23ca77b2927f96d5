/*
 * The planner's retrieval steps; a null or empty list means none.
 */
package com.calvitra.visi.dto;

import java.util.List;

public record VisiRagPlan(List<PlannedSubQuestion> subQuestions) {

    public boolean hasSubQuestions() {
        return subQuestions != null && !subQuestions.isEmpty();
    }
}
