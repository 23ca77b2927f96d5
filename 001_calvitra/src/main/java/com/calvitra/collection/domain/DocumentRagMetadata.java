/*
 * Immutable Lombok value built through a builder; its fields are private and final, read by
 * generated getters.
 */
package com.calvitra.collection.domain;

import lombok.Builder;
import lombok.Value;

/** The "metadata" part of a document sent to the RAG service; id is the file's hash. */
@Value
@Builder
public class DocumentRagMetadata {
    String id;
    String uploadedBy;
    RagSourceType sourceType;
}
