/*
 * A plain Lombok holder for one compared paragraph, made through the builder or the constructors
 * and read through the generated accessors.
 */
package com.calvitra.terms;

import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One difference between the old and the new document: a paragraph ADDED, DELETED or CHANGED, with
 * its old and new text and position, and the reviewer's criticality and notes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComparedParagraphInfo {

    public enum ChangeType {
        ADDED, DELETED, CHANGED
    }

    private ChangeType changeType;
    /**
     * The indices are boxed, so a side can be left null, and a null index is kept as it is.
     */
    private Integer oldParagraphIndex;
    private Integer newParagraphIndex;
    private String oldText;
    private String newText;
    private CompareTableContext oldTableContext;
    private CompareTableContext newTableContext;
    /**
     * This stays null until a reviewer rates the paragraph; nothing here sets a default.
     */
    private AmendmentReportCriticality criticality;
    private String notes;
}
