/*
 * Reads the raw bytes stored in the content column of a nextgen document so they can be compared.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The stored file (DOCX bytes) of a nextgen document, read to compare it. */
@Repository
@RequiredArgsConstructor
public class CompareDocumentRepository {
    private final DSLContext dslContext;

    /**
     * Returns null when no document has this id, because fetchOne then finds no record.
     */
    public byte[] fetchContent(final int documentId) {
        return dslContext.select(NEXTGEN_DOCUMENT.CONTENT).from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId)).fetchOne(NEXTGEN_DOCUMENT.CONTENT);
    }
}
