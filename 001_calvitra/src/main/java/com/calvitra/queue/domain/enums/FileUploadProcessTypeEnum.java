/*
 * A single constant, carried in SaveChunkParameters as the process type.
 */
package com.calvitra.queue.domain.enums;

/** How an uploaded file is processed: QUEUE sends it on to the RAG service once it is complete. */
public enum FileUploadProcessTypeEnum {
    QUEUE
}
