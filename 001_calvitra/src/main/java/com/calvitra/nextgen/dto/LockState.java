/*
 * Immutable through @Value and constructed with the builder.
 */
package com.calvitra.nextgen.dto;

import lombok.Builder;
import lombok.Value;

/** Whether something is locked, and by whom. */
@Value
@Builder
public class LockState {
    Boolean isLocked;
    String lockedBy;
}
