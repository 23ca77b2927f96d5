/*
 * Assembles a DocumentInfo from the documents table and, when asked, from aggregates over the
 * folder's own paragraph table. The document must belong to the given folder. The size is passed
 * through unchanged and is never computed here.
 */
package com.calvitra.document.service;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;

import com.calvitra.documentstore.VTDocument;
import com.calvitra.dto.DocumentInfo;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Service;

/** Information on legacy folder documents. */
@Service
@RequiredArgsConstructor
public class DocumentService {

    private final DSLContext dsl;

    /**
     * The document's record with the given content size; with withTextStats the paragraph and word
     * counts its analysis stored in the folder's schema.
     */
    public DocumentInfo getDocumentInfo(final int folderId, final int docId, final int size, final Boolean withTextStats) throws SQLException {
        final VTDocument doc = dsl.selectFrom(DOCUMENTS).where(DOCUMENTS.ID.eq(docId).and(DOCUMENTS.FOLDER_ID.eq(folderId))).fetchOneInto(VTDocument.class);
        // A missing document, or one that sits in another folder, is reported as an SQLException.
        if (doc == null) {
            throw new SQLException("Document " + docId + " not found in folder " + folderId);
        }
        final DocumentInfo.DocumentInfoBuilder info = DocumentInfo.builder().docId(docId).docName(doc.getName()).status(doc.getStatus())
                .position(doc.getPosition()).size(size);
        // Both null and false skip the counts, which then stay null in the result.
        if (Boolean.TRUE.equals(withTextStats)) {
            // count(*) with the coalesced sum gives 0 and 0 for a document without paragraphs.
            // Paragraphs of 10, 20 and 5 words give 3 and 35.
            final Record counts = dsl.fetchOne("select count(*)::int, coalesce(sum(word_count), 0)::int from folder" + folderId
                    + ".paragraph where doc_id = ?", docId);
            info.paragraphCount(counts.get(0, Integer.class)).wordCount(counts.get(1, Integer.class));
        }
        return info.build();
    }
}
