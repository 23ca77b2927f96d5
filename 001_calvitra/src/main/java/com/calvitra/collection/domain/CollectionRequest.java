/*
 * Lombok data class carrying the target collection's id and name with its file list; each file is
 * named by its name and content hash only, with no bytes.
 */
package com.calvitra.collection.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of POST /rag/collection (collectionId null) and /rag/collection/reindex: the collection's files. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectionRequest {
    private Integer collectionId;
    private String collectionName;
    private List<CollectionFile> files;

    /** A file by name and the SHA-256 hex of its content. */
    public record CollectionFile(String fileName, String fileHash) {
    }
}
