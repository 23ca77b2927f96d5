/*
 * Tracks one queued document: the stored queue row, beside copies of its name, source, hash, user
 * and status, with its creation and update times. Lombok's @Data and @Builder generate the
 * accessors, equals and builder.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Data;

/** The in-memory processing state of a queued document. */
@Data
@Builder
public class DocumentQueueProcessingInfo {
    private DocumentQueue document;
    private String fileName;
    private FileSourceEnum fileSourceEnum;
    private String userEmail;
    private String hash;
    private DocumentQueueProcessingStatusEnum status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /**
     * Lombok names the accessors of this boolean isReindexing() and setReindexing.
     */
    private boolean isReindexing;
    private boolean analysed;
    private String initiatorUserId;
}
