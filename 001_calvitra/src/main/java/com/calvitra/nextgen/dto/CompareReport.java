/*
 * Joins a report row's fields with the stored compare result object. That type is named by its
 * full package because it shares this class's simple name. The two derived getters read straight
 * through to that object, so what they return follows its current state rather than a value
 * captured when it was set.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.utils.FileTypeUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** An amendment (compare) report of an entity's document: its row and the stored compare result. */
@Data
public class CompareReport {
    private Integer id;
    private Integer nextgenDocumentId;
    private String name;
    private ReportStatus status;
    private FileTypeUtils.DocType fileType;
    private com.calvitra.report.excel.impl.compare.CompareReport compareReport;
    private LocalDateTime creationDate;
    private Boolean locked;
    private String updatedBy;
    /**
     * Boxed, so besides true or false it can be null.
     */
    private Boolean isLockedByAnotherUser;

    /** The compared paragraphs per sheet: the same map the export reads, so review edits reach it. */
    public Map<String, List<ComparedParagraphInfo>> getCompareResults() {
        return compareReport == null ? null : compareReport.getComparedParagraphInfos();
    }

    /** The count of compared paragraphs per criticality, per sheet. */
    public Map<String, AmendmentReportCriticalitySummary> getCriticalitySummary() {
        // Null while compareReport is unset, so callers must check before iterating.
        return compareReport == null ? null : compareReport.getCriticalitySummary();
    }
}
