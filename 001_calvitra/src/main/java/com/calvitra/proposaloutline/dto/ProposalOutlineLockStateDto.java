/*
 * Lock status as sent out. ttlMinutes and expiresAt are separate fields, and nothing here computes
 * one from the other; the booleans default to false.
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
public class ProposalOutlineLockStateDto {
    private boolean locked;
    private String lockedBy;
    private OffsetDateTime lockedAt;
    private boolean lockedByCurrentUser;
    private long ttlMinutes;
    private OffsetDateTime expiresAt;
}
