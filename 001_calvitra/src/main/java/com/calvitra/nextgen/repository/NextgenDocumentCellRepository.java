/*
 * Streams the spreadsheet cell rows of one nextgen document into NextgenDocumentCell POJOs, in
 * ascending cell id order.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_CELL;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The spreadsheet cells of nextgen documents. */
@Repository
@RequiredArgsConstructor
public class NextgenDocumentCellRepository {
    private final DSLContext dsl;

    /** The document's cells in id order; the caller closes the stream. */
    public Stream<NextgenDocumentCell> streamCellsByDocumentId(final Integer documentId) {
        // fetchStreamInto is lazy and keeps the JDBC cursor open until the stream is closed, so
        // use it in try-with-resources.
        return dsl.selectFrom(NEXTGEN_DOCUMENT_CELL).where(NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_CELL.ID).fetchStreamInto(NextgenDocumentCell.class);
    }
}
