/*
 * Reads a document's paragraph rows as JSON text strings, built directly in SQL through jOOQ.
 * Legacy documents keep their paragraphs in a separate schema for each folder. So the document's
 * folder is looked up first and its id becomes part of the table name. Nextgen paragraphs sit in
 * one shared table and come back exactly as stored.
 */
package com.calvitra.document.repository;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The analysed paragraphs stored in a legacy folder's schema and of nextgen documents. */
@Repository
@RequiredArgsConstructor
public class ParagraphRepository {

    private final DSLContext dsl;

    /**
     * The document's paragraphs in order, each as paragraph analysis JSON (index, pageNumber,
     * sectionNumber, text, wordCount, sentenceCount, and the stored readability stats). Close the
     * stream after use.
     */
    public Stream<String> streamParagraphsStatsByDocumentId(final int docId) {
        // When there is no such document, or its folder_id is null, this gives null and the method
        // returns an empty stream. Folder 7, for example, reads from folder7.paragraph.
        final Integer folderId = dsl.resultQuery("select folder_id from documents where id = ?", docId).fetchOne(0, Integer.class);
        if (folderId == null) {
            return Stream.empty();
        }
        // PostgreSQL builds each JSON object. sentenceCount falls back to 0 when stats has no
        // sentences key. fetchStream keeps the cursor open until the stream is closed.
        return dsl.resultQuery("select json_build_object('index', \"index\", 'pageNumber', page_number, 'sectionNumber', section_number,"
                        + " 'text', text, 'wordCount', word_count, 'sentenceCount', coalesce((stats->>'sentences')::int, 0), 'stats', stats)::text"
                        + " from folder" + folderId + ".paragraph where doc_id = ? order by \"index\"", docId)
                .fetchStream().map(r -> r.get(0, String.class));
    }

    /** A nextgen document's paragraphs in order, each as its stored paragraph analysis JSON. */
    public Stream<String> streamNextgenParagraphs(final int nextgenDocumentId) {
        // Rows with null stats are left out, so the stream never yields null strings.
        return dsl.resultQuery("select stats::text from nextgen_document_paragraph where nextgen_document_id = ? and stats is not null"
                        + " order by \"index\"", nextgenDocumentId)
                .fetchStream().map(r -> r.get(0, String.class));
    }
}
