/*
 * Lombok generates accessors, equals and hashCode; every field is a wrapper or object type, so any
 * of them may be null.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.dto.ProposalDetailsDTO;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A proposal as the web layer returns it: the proposal row, its opportunity's source, the details
 * of its kind, and the kanban stage it sits in.
 */
@Data
public class BaseProposalResponse {
    private Integer id;
    private Integer workspaceId;
    private Integer opportunityId;
    private String opportunitySource;
    private String title;
    private String description;
    private String status;
    private String proposalType;
    private String startedBy;
    private OffsetDateTime startedDate;
    private OffsetDateTime archivedAt;
    private String archivedBy;
    private String stageName;
    private String stageColor;
    /**
     * Typed by ProposalDetailsDTO from the dto package, whereas opportunity details are typed in
     * this package.
     */
    private ProposalDetailsDTO details;
}
