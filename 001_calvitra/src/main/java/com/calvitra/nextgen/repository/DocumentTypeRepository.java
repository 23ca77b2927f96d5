/*
 * Looks up rows of the document_type table, either one by exact name or all names in alphabetical
 * order.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_TYPE;

import com.calvitra.documentstore.db.tables.pojos.DocumentType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The document types a nextgen document may be tagged with. */
@Repository
@RequiredArgsConstructor
public class DocumentTypeRepository {

    private final DSLContext dsl;

    /** The type of that name; an unknown name is refused. */
    public DocumentType fetchByName(final String name) {
        // eq makes this an exact match; fetchOneInto returns null when no row matches, and that
        // null is turned into IllegalArgumentException.
        final DocumentType type = dsl.selectFrom(DOCUMENT_TYPE).where(DOCUMENT_TYPE.NAME.eq(name)).fetchOneInto(DocumentType.class);
        if (type == null) {
            throw new IllegalArgumentException("Unknown document type: " + name);
        }
        return type;
    }

    public List<String> fetchAllNames() {
        // Names only, sorted ascending by the database.
        return dsl.select(DOCUMENT_TYPE.NAME).from(DOCUMENT_TYPE).orderBy(DOCUMENT_TYPE.NAME).fetch(DOCUMENT_TYPE.NAME);
    }
}
