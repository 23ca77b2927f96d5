/*
 * Review payload whose byParagraph flag decides how each ParagraphUpdate is read: by paragraph id
 * alone, or by paragraph id plus sentence index. The list starts empty, but the all-args
 * constructor can still set it to null.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A shredding review: criticality and notes per report paragraph (by paragraph) or per sentence of
 * a paragraph (not by paragraph).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParagraphUpdateRequest {
    /**
     * Primitive, so an omitted flag reads false, which selects the sentence view.
     */
    private boolean byParagraph;
    private List<ParagraphUpdate> paragraphUpdates = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParagraphUpdate {
        /** The report paragraph's id. */
        private Integer paragraphId;
        /** The sentence's index in the paragraph (sentence view only). */
        private Integer sentenceIndex;
        private AmendmentReportCriticality criticality;
        private String notes;
    }
}
