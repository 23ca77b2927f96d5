/*
 * Immutable list entry: Lombok @Value makes the fields private and final with getters only, and
 * the builder is the way to construct it. It carries old and new filenames, which CompareReport
 * has no fields for.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.utils.FileTypeUtils;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/** A compare report in a list: without its compared paragraphs. */
@Value
@Builder
public class CompareReportSummary {
    Integer id;
    String name;
    ReportStatus status;
    FileTypeUtils.DocType fileType;
    String oldFilename;
    String newFilename;
    LocalDateTime creationDate;
    Boolean locked;
    String updatedBy;
    Boolean isLockedByAnotherUser;
    Map<String, AmendmentReportCriticalitySummary> criticalitySummary;
}
