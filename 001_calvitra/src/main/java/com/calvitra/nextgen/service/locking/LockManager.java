/*
 * Holds the two refusal messages and the exception factory that a LockService uses; built once
 * through the Lombok builder and only read afterwards.
 */
package com.calvitra.nextgen.service.locking;

import com.calvitra.nextgen.exception.LockedException;

import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

/** Messages (one %s for the holder) and the exception of a LockService's refusals. */
@Getter
@Builder
public class LockManager {
    private final String lockFailureMessage;
    private final String unlockFailureMessage;
    private final Function<String, ? extends LockedException> exceptionFactory;
}
