/*
 * Lombok generates the accessors; the fields mirror BaseOpportunityResponse, except that the score
 * here is a BusinessAlignmentScore object, not an integer, and there are no details.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.dto.BusinessAlignmentScore;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.Data;

/** A row of the opportunity table, plus whether a proposal was started and the alignment score. */
@Data
public class OpportunityDTO {
    private Integer id;
    private Integer workspaceId;
    private String title;
    private String description;
    private String opportunitySource;
    private String opportunityType;
    private Boolean tracked;
    private String trackedBy;
    private LocalDateTime trackedDate;
    private Boolean bestfit;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private Boolean proposalStarted;
    /**
     * Wrapper types, so both can be null when no proposal data was set.
     */
    private Integer proposalId;
    private BusinessAlignmentScore score;
}
