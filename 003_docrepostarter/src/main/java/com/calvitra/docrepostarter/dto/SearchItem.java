package com.calvitra.docrepostarter.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.time.OffsetDateTime;

/**
 * Abstract base class for all search result items.
 * Uses Jackson polymorphic serialization to preserve subtype information.
 */
@Getter
@Setter
@SuperBuilder
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        visible = true
)
@JsonSubTypes({
        // Each name here is the value of the "type" JSON property that selects the subclass on
        // read. A new subclass needs its own entry, and renaming an entry stops JSON that uses the
        // old name from being read. The lastModified pattern writes the date only, so time and
        // offset are dropped.
        @JsonSubTypes.Type(value = SearchSite.class, name = "site"),
@JsonSubTypes.Type(value = SearchCollection.class, name = "collection"),
@JsonSubTypes.Type(value = SearchFile.class, name = "file"),
@JsonSubTypes.Type(value = SearchFolder.class, name = "folder")
})
public abstract class SearchItem {

    /**
     * Unique identifier in the document repository
     */
    private String id;

    /**
     * Display name (file name, folder name, site name, etc.)
     */
    private String name;

    /**
     * Type of item: "site", "collection", "folder", "file"
     */
    private String type;

    /**
     * Repository host URL for this item
     */
    private String host;

    /**
     * Last modification date
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private OffsetDateTime lastModified;

    /**
     * Relevance score assigned by the search provider
     */
    private Double relevanceScore;

    /**
     * Provider-specific document ID.
     * Uses @JsonIgnore so this never appears in REST responses.
     */
    @JsonIgnore
    private String docId;
}
