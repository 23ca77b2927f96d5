/*
 * Mutable list entry for an acronym report. status is plain text here, while the two summary
 * objects carry the per-status and per-criticality counts.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.AcronymReportCriticalitySummary;
import com.calvitra.nextgen.domain.AcronymReportStatusSummary;

import lombok.Data;

/** An acronym report as listed: its name, status, document, lock and row counts. */
@Data
public class NextgenAcronymReportSummary {
    private Integer id;
    private String name;
    private String status;
    private Integer nextgenDocumentId;
    private Boolean locked;
    private String updatedBy;
    private AcronymReportStatusSummary statusSummary;
    private AcronymReportCriticalitySummary criticalitySummary;
}
