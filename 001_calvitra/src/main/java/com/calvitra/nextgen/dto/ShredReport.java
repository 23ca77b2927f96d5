/*
 * Mutable Lombok view of one shredding report; the raw JSONB analysis stays on the object, but
 * @JsonIgnore keeps Jackson from writing it to JSON or reading it from JSON.
 */
package com.calvitra.nextgen.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.jooq.JSONB;

/** A shredding report of an entity's document, with its lock state, hits and criticality counts. */
@Data
public class ShredReport {
    private Integer id;
    private Integer reportId;
    private String name;
    private String username;
    private Integer nextgenDocumentId;
    private Integer dictionaryId;
    @JsonIgnore
    private JSONB analysis;
    private Integer wordCount;
    private String status;
    private Boolean isByParagraph;
    private Boolean locked;
    private String updatedBy;
    private Boolean isLockedByAnotherUser;
    private Integer totalHits;
    private AmendmentReportCriticalitySummary criticalitySummary;
}
