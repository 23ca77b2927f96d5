package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of misc analyses to their nextgen documents (misc_analysis_docs). */
@Repository
@RequiredArgsConstructor
public class MiscAnalysisDocsRepository {

    private final DSLContext dslContext;

    /** The document ids of the misc analysis, when it belongs to the workspace. */
    public List<Integer> findDocumentIdsByAnalysisId(Integer workspaceId, Integer analysisId) {
        return dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(MISC_ANALYSIS_DOCS)
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(analysisId)))
                .orderBy(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .fetchInto(Integer.class);
    }

    /** The document id, when the workspace's misc analysis holds that document; else null. */
    public Integer getDocumentId(Integer workspaceId, Integer analysisId, Integer documentId) {
        return dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(MISC_ANALYSIS_DOCS)
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(analysisId))
                        .and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId)))
                .fetchOne(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID);
    }
}
