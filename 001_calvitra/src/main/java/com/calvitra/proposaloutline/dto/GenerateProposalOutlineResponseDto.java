/*
 * Describes a created outline: its id, owner, ProcessingStatus, creation time with offset, creator
 * and a message; Lombok supplies accessors, a builder and constructors.
 */
package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenerateProposalOutlineResponseDto {
    private Integer outlineId;
    private String ownerType;
    private Integer ownerId;
    private ProcessingStatus status;
    private OffsetDateTime createdDate;
    private String createdBy;
    private String message;
}
