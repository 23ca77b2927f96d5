/*
 * Mutable proposal row with zoned OffsetDateTime timestamps, unlike the LocalDateTime fields of
 * the details DTOs.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.Data;

/** A row of the proposal table; proposalType is an EntityTypes name. */
@Data
public class ProposalDTO {
    private Integer id;
    private Integer workspaceId;
    private Integer opportunityId;
    private String title;
    private String description;
    /**
     * Status is plain text, not an enum, so any value is accepted.
     */
    private String status;
    private String proposalType;
    private String startedBy;
    private OffsetDateTime startedDate;
    private OffsetDateTime archivedAt;
    private String archivedBy;
}
