/*
 * Nested immutable records: each collection carries its owner's name, whether the caller owns it,
 * its creation time and its documents by id, name, hash and status.
 */
package com.calvitra.collection.domain;

import java.time.OffsetDateTime;
import java.util.List;

/** The RAG collections a user owns or has been shared. */
public record CollectionsResponse(List<CollectionItem> collections) {

    public record CollectionItem(Integer id, String name, String owner, boolean owned, OffsetDateTime createdAt,
                                 List<DocumentItem> documents) {
    }

    public record DocumentItem(Integer id, String name, String hash, String status) {
    }
}
