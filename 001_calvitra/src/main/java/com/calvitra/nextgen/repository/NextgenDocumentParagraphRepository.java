package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Paragraphs of the nextgen documents. */
@Repository
@RequiredArgsConstructor
public class NextgenDocumentParagraphRepository {

    private final DSLContext dslContext;

    /** The document's paragraphs in document order; the caller closes the stream. */
    public Stream<NextgenDocumentParagraph> streamParagraphsByDocumentId(Integer documentId) {
        return dslContext.selectFrom(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, NEXTGEN_DOCUMENT_PARAGRAPH.ID)
                .fetchStreamInto(NextgenDocumentParagraph.class);
    }
}
