/*
 * Static-only utility, closed to instantiation by its private constructor, that turns full compare
 * reports into their summary rows.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportSummary;

import java.util.List;

/** Compare reports as the report list shows them. */
public final class CompareReportMapper {

    private CompareReportMapper() {
    }

    public static List<CompareReportSummary> toCompareReportSummary(final List<CompareReport> reports) {
        // Keeps the order and returns an unmodifiable list. A report whose inner compare data is
        // null still maps, with both filenames null, and every other field is copied straight
        // across.
        return reports.stream().map(r -> CompareReportSummary.builder()
                .id(r.getId())
                .name(r.getName())
                .status(r.getStatus())
                .fileType(r.getFileType())
                .oldFilename(r.getCompareReport() == null ? null : r.getCompareReport().getOldFilename())
                .newFilename(r.getCompareReport() == null ? null : r.getCompareReport().getNewFilename())
                .creationDate(r.getCreationDate())
                .locked(r.getLocked())
                .updatedBy(r.getUpdatedBy())
                .isLockedByAnotherUser(r.getIsLockedByAnotherUser())
                .criticalitySummary(r.getCriticalitySummary())
                .build()).toList();
    }
}
