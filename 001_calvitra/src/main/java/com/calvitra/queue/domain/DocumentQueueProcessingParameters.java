/*
 * Bundles, immutably and through Lombok's builder, the stored queue row with the file and user
 * details and the reindex flag that tracking one queued document starts from.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import lombok.Builder;
import lombok.Getter;

/** What starting to track a queued document needs. */
@Getter
@Builder
public class DocumentQueueProcessingParameters {
    private final String fileName;
    private final FileSourceEnum fileSource;
    private final DocumentQueue documentStored;
    private final String userId;
    private final String userEmail;
    private final boolean reindexing;
}
