/*
 * Carries retrieved chunks with search counts; empty has no chunks and zero counts, and a single
 * failed search out of any number makes the result partial.
 */
package com.calvitra.visi.dto;

import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.List;

/** The chunks retrieved for a prompt, with how many of its searches ran and failed. */
public record RagRetrievalResult(List<RagDocumentChunk> chunks, int totalSearches, int failedSearches) {

    public static RagRetrievalResult empty() {
        return new RagRetrievalResult(List.of(), 0, 0);
    }

    public boolean isPartial() {
        return failedSearches > 0;
    }
}
