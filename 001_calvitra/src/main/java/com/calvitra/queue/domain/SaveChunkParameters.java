/*
 * An immutable Lombok @Value object carrying one chunk with everything needed to place it: the
 * file and chunk position, the uploader, the target RAG document and collection, and the upload
 * and flow it belongs to.
 */
package com.calvitra.queue.domain;

import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;

import lombok.Builder;
import lombok.Value;

/** One chunk of a file uploaded to a RAG collection, with the file and collection it belongs to. */
@Value
@Builder
public class SaveChunkParameters {
    FileDTO chunk;
    String fileName;
    int chunkIndex;
    String username;
    FileUploadProcessTypeEnum fileUploadProcessType;
    int workspaceUserId;
    String fileHash;
    int ragDocumentId;
    int collectionId;
    String collectionName;
    Long fileUploadId;
    String flowId;
}
