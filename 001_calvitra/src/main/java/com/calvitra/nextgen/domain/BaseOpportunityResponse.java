/*
 * Lombok generates the accessors the serializer uses; details is declared as the abstract base, so
 * the concrete subclass set at runtime decides which detail fields are written.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * An opportunity as the web layer returns it: the opportunity row, whether a proposal was started,
 * its business-alignment score, and the details of its kind (manual, SAM.gov, OCDS or eBuy).
 */
@Data
public class BaseOpportunityResponse {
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
    private Integer proposalId;
    /**
     * A plain integer here, while OpportunityDTO carries a BusinessAlignmentScore object.
     */
    private Integer businessAlignmentScore;
    private OpportunityDetailsDTO details;
}
