/*
 * Immutable Lombok value built by its builder; unlocked() gives the not-locked state, with
 * lockedBy and lockedAt left null.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Value;

/** A time-limited lock as it stands now: an expired lock reads as not locked. */
@Value
@Builder
public class TtlLockState {
    boolean locked;
    String lockedBy;
    OffsetDateTime lockedAt;

    public static TtlLockState unlocked() {
        return TtlLockState.builder().locked(false).build();
    }
}
