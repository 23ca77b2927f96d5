/*
 * Adds the full AcronymReport to the summary fields; equals and hashCode include the inherited
 * fields.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.acronym.dto.AcronymReport;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** An acronym report with its acronyms. */
@Data
@EqualsAndHashCode(callSuper = true)
public class NextgenAcronymReport extends NextgenAcronymReportSummary {
    private AcronymReport acronymReport;
}
