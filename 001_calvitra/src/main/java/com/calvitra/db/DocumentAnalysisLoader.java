/*
 * Static lookup that fetches the DSLContext from the application context on every call, because
 * the class is not a bean. It finds the document's id by folder and name in the documents table,
 * then reads that document's analysis from the folder's schema.
 */
package com.calvitra.db;

import com.calvitra.utils.ApplicationContextUtils;

import java.io.FileNotFoundException;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jooq.DSLContext;

/** Loads the stored analysis JSON of a folder's document, found by its name. */
public final class DocumentAnalysisLoader {

    private DocumentAnalysisLoader() {
    }

    /** A document's stored analysis: the document's id and the analysis JSON. */
    @Getter
    @AllArgsConstructor
    public static class File {
        private final int docId;
        private final String content;
    }

    public static File getFile(final int folderId, final String docRef) throws FileNotFoundException {
        final DSLContext dsl = ApplicationContextUtils.getApplicationContext().getBean(DSLContext.class);
        // fetchOne gives null when no document in the folder has that name, and jOOQ throws if
        // more than one row matches.
        final Integer id = dsl.resultQuery("select id from documents where folder_id = ? and name = ?", folderId, docRef).fetchOne(0, Integer.class);
        // The second query runs only when a document was found. Example: folder 7 reads
        // folder7.document_analysis.
        final String analysis = id == null ? null : dsl.resultQuery("select analysis from folder" + folderId + ".document_analysis where doc_id = ?", id)
                .fetchOne(0, String.class);
        // A missing document and a document without a stored analysis both end in the same
        // FileNotFoundException.
        if (analysis == null) {
            throw new FileNotFoundException("No analysis of " + docRef + " in folder " + folderId);
        }
        return new File(id, analysis);
    }
}
