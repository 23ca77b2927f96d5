/*
 * Reads and writes the type column of nextgen_document rows by document id. updateDocument only
 * takes the name from the DocumentType and hands it to updateType.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;

import com.calvitra.documentstore.db.tables.pojos.DocumentType;

import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The type a nextgen document is tagged with (nextgen_document.type, a document_type name). */
@Repository
@RequiredArgsConstructor
public class NextGenDocumentTypesRepository {

    private final DSLContext dsl;

    public void updateDocument(final int id, final DocumentType documentType) {
        updateType(id, documentType.getName());
    }

    public void updateType(final int id, final String typeName) {
        // Updates nothing, without error, when no document has the id. A null typeName clears the
        // type.
        dsl.update(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.TYPE, typeName).where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
    }

    /** The ids among documentIds whose type is one of types. */
    public List<Integer> findIdsByType(final Collection<String> types, final Collection<Integer> documentIds) {
        // An empty collection renders as an IN that matches no row, so the result is then empty.
        // Matching ids come back in ascending order.
        return dsl.select(NEXTGEN_DOCUMENT.ID).from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.TYPE.in(types).and(NEXTGEN_DOCUMENT.ID.in(documentIds)))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetch(NEXTGEN_DOCUMENT.ID);
    }
}
