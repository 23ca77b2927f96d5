/*
 * Immutable records: the collection with its id, name and upload id, and per document its RAG
 * document id, name, hash, status text and whether its content must be sent.
 */
package com.calvitra.collection.domain;

import java.util.List;

/**
 * A created or re-indexed collection: its documents, and the upload id under which the documents
 * with uploadRequired are to be sent in chunks (POST /rag/upload/chunk).
 */
public record CollectionResponse(Integer collectionId, String collectionName, Long fileUploadId,
                                 List<CollectionDocument> documents) {

    public record CollectionDocument(Integer ragDocumentId, String fileName, String fileHash, String status,
                                     boolean uploadRequired) {
    }
}
