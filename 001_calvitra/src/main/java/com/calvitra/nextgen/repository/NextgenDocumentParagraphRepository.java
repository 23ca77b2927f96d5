/*
 * Keeps the per-paragraph rows of nextgen documents. Each row carries index, word count, table id
 * and the whole analysis Paragraph serialised as JSONB stats. replaceParagraphs rewrites a
 * document's rows wholesale. The streaming readers return rows lazily in paragraph index order,
 * and the stats reader reduces each row to its JSON text.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;

import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

/** The paragraphs of nextgen documents, each with its stats JSON (text, counts). */
@Repository
@RequiredArgsConstructor
public class NextgenDocumentParagraphRepository {

    /**
     * One shared Jackson mapper with default settings, used here only to serialise Paragraph
     * objects. Sharing it is fine because ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DSLContext dsl;

    public int countParagraphsByDocumentIds(List<Integer> documentIds) {
        // An empty id list renders as an IN that matches nothing, giving a count of 0.
        return dsl.fetchCount(NEXTGEN_DOCUMENT_PARAGRAPH, NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.in(documentIds));
    }

    /**
     * Replaces the document's paragraphs: a row per paragraph, with its word count, table and its
     * paragraph analysis JSON as stats.
     */
    public void replaceParagraphs(final int documentId, final List<Paragraph> paragraphs) {
        // Deletes first so that running this again with the same list does not duplicate rows.
        dsl.deleteFrom(NEXTGEN_DOCUMENT_PARAGRAPH).where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId)).execute();
        // The column list fixes the order in which each values call must supply document id,
        // index, word count, table id and stats.
        var insert = dsl.insertInto(NEXTGEN_DOCUMENT_PARAGRAPH, NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID, NEXTGEN_DOCUMENT_PARAGRAPH.INDEX,
                NEXTGEN_DOCUMENT_PARAGRAPH.WORD_COUNT, NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID, NEXTGEN_DOCUMENT_PARAGRAPH.STATS);
        // Each paragraph adds one row to a single multi-row INSERT, sent once by execute.
        for (Paragraph p : paragraphs) {
            // The stats value is Jackson's tree of the whole Paragraph object, turned into text
            // and wrapped as JSONB.
            insert = insert.values(documentId, p.getIndex(), p.getWordCount(), p.getTableId(), JSONB.valueOf(MAPPER.valueToTree(p).toString()));
        }
        insert.execute();
    }

    /** The stats JSON of the document's paragraphs in document order; the caller closes the stream. */
    public Stream<String> streamParagraphsStatsByDocumentId(Integer documentId) {
        // Rows with NULL stats are dropped, so the stream can hold fewer items than the document
        // has paragraphs. Closing this derived stream also closes the underlying cursor.
        return streamParagraphsByDocumentId(documentId)
                .map(NextgenDocumentParagraph::getStats)
                .filter(Objects::nonNull)
                .map(JSONB::data);
    }

    /** The document's paragraphs in document order; the caller closes the stream. */
    public Stream<NextgenDocumentParagraph> streamParagraphsByDocumentId(Integer documentId) {
        // Ordering by index and then id keeps the order stable when two rows share an index.
        // fetchSize(500) asks the JDBC driver to fetch rows in batches of 500 instead of all at
        // once.
        return dsl.selectFrom(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, NEXTGEN_DOCUMENT_PARAGRAPH.ID)
                .fetchSize(500)
                .fetchStreamInto(NextgenDocumentParagraph.class);
    }
}
