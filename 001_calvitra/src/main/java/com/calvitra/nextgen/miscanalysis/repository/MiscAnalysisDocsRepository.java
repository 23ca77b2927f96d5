/*
 * Reads and writes the misc_analysis_docs link table. The two lookups that take a workspace join
 * misc_analysis, so an analysis of another workspace yields nothing. The count, existence and
 * unlink methods filter on the link table alone and never check the workspace, so any ownership
 * check has to happen before they are called, for instance through findById in the analysis
 * repository.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links between misc analyses and nextgen documents. */
@Repository
@RequiredArgsConstructor
public class MiscAnalysisDocsRepository {

    private final DSLContext dslContext;

    /**
     * onConflictDoNothing turns a repeat of a pair that a unique constraint already holds into a
     * silent no-op instead of an error.
     */
    public void linkDocument(final int miscAnalysisId, final int documentId) {
        dslContext.insertInto(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(miscAnalysisId, documentId).onConflictDoNothing().execute();
    }

    /** The documents of the workspace's analysis. */
    public List<Integer> findDocumentIdsByAnalysisId(final int workspaceId, final int miscAnalysisId) {
        // The analysis's deleted flag is not checked here, so a deleted analysis still returns its
        // links; ids come back in ascending order, and the list is empty when nothing matches.
        return dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID).from(MISC_ANALYSIS_DOCS)
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.ID.eq(miscAnalysisId).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .fetch(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    /** The document id when the document belongs to the workspace's analysis, else null. */
    public Integer getDocumentId(final int workspaceId, final int miscAnalysisId, final int documentId) {
        // fetchOne gives null when no row matches and throws if more than one does.
        return dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID).from(MISC_ANALYSIS_DOCS)
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.ID.eq(miscAnalysisId).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId)))
                .fetchOne(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    /**
     * Counts link rows for the id with no workspace or deleted filter.
     */
    public int countDocuments(final int miscAnalysisId) {
        return dslContext.fetchCount(MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId));
    }

    public boolean documentLinkExists(final int miscAnalysisId, final int documentId) {
        return dslContext.fetchExists(MISC_ANALYSIS_DOCS,
                MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId).and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId)));
    }

    /** Removes the link; whether there was one. */
    public boolean unlinkDocument(final int miscAnalysisId, final int documentId) {
        // execute returns the number of rows deleted, so false means no such link existed.
        return dslContext.deleteFrom(MISC_ANALYSIS_DOCS)
                .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(miscAnalysisId).and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId)))
                .execute() > 0;
    }
}
