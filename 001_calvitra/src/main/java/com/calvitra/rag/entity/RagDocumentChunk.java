/*
 * Holds one search result: id, text and free-form metadata, filled by Jackson, which skips any
 * fields of the reply not named here.
 */
package com.calvitra.rag.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A passage of a document as the RAG service's similarity search returns it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RagDocumentChunk {
    private String id;
    private String text;
    /**
     * Keys and values are kept in whatever form the deserializer produced.
     */
    private Map<String, Object> metadata;
}
