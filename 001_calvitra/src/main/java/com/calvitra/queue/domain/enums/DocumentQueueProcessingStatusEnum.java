/*
 * QUEUED and AWAITING_SSE count as still processing; COMPLETED and FAILED end a row.
 */
package com.calvitra.queue.domain.enums;

/** Where a queued document is in its processing. */
public enum DocumentQueueProcessingStatusEnum {
    QUEUED, AWAITING_SSE, COMPLETED, FAILED
}
