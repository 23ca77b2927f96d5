/*
 * Lombok adds an empty constructor for binding and one taking criticality, then notes; either
 * value may be null.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A reviewer's criticality and notes for one compared paragraph. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComparedParagraphUpdateDTO {
    private AmendmentReportCriticality criticality;
    private String notes;
}
