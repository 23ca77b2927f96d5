/*
 * Three constants; AmendmentReportCriticalitySummary keys its counts by their name() values.
 */
package com.calvitra.nextgen.domain.enums;

/** How much a reviewed change matters; a paragraph not reviewed yet has none (counted as UNMARKED). */
public enum AmendmentReportCriticality {
    HIGH, MEDIUM, LOW
}
