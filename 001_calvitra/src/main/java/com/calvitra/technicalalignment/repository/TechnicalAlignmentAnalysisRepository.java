/*
 * Reads and writes ta_analyses rows and their document links in ta_analysis_documents through
 * jOOQ. Analyses are scoped by owner type, owner id and workspace. The newest analysis is taken to
 * be the one with the highest id. The contract check compares a row count with the number of
 * distinct ids asked for.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSES;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSIS_DOCUMENTS;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

/** Technical-alignment analyses (ta_analyses). */
@Repository
@RequiredArgsConstructor
public class TechnicalAlignmentAnalysisRepository {
    private final DSLContext dslContext;

    /** The newest analysis of the workspace's owner. */
    public Optional<TaAnalyses> getLatestAnalysisForOwner(TaOwnerType ownerType, int ownerId, int workspaceId) {
        // Sorting by id descending with limit 1 selects the highest id, which is what counts here
        // as the latest analysis.
        return dslContext.selectFrom(TA_ANALYSES)
                .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType).and(TA_ANALYSES.OWNER_ID.eq(ownerId))
                        .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(TA_ANALYSES.ID.desc())
                .limit(1)
                .fetchOptionalInto(TaAnalyses.class);
    }

    public Optional<TaAnalyses> findById(Integer id) {
        return dslContext.selectFrom(TA_ANALYSES).where(TA_ANALYSES.ID.eq(id)).fetchOptionalInto(TaAnalyses.class);
    }

    /** Records which nextgen documents the analysis works on; links already there are kept. */
    public void linkDocumentsToAnalysis(Integer analysisId, List<Integer> documentIds) {
        // All links go into one multi-row INSERT, with one values() call appended per document id.
        var insert = dslContext.insertInto(TA_ANALYSIS_DOCUMENTS,
                TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID, TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID);
        documentIds.forEach(documentId -> insert.values(analysisId, documentId));
        // ON CONFLICT DO NOTHING skips rows that clash with a unique key already present, instead
        // of failing the whole statement.
        insert.onConflictDoNothing().execute();
    }

    /** Stores a new analysis of the workspace's owner; returns its id. */
    public Integer create(Integer workspaceId, TaOwnerType ownerType, Integer ownerId, JSONB contracts) {
        // RETURNING hands back the generated id from the same statement, so no second query is
        // needed.
        return dslContext.insertInto(TA_ANALYSES)
                .set(TA_ANALYSES.WORKSPACE_ID, workspaceId)
                .set(TA_ANALYSES.OWNER_TYPE, ownerType)
                .set(TA_ANALYSES.OWNER_ID, ownerId)
                .set(TA_ANALYSES.CONTRACTS, contracts)
                .returning(TA_ANALYSES.ID)
                .fetchOne(TA_ANALYSES.ID);
    }

    public void updateLastScore(Integer analysisId, JSONB lastScore) {
        // An id that matches no row updates nothing and raises no error.
        dslContext.update(TA_ANALYSES).set(TA_ANALYSES.LAST_SCORE, lastScore).where(TA_ANALYSES.ID.eq(analysisId)).execute();
    }

    /** Whether every id is one of the workspace's contracts. */
    public boolean areContractsOfWorkspace(List<Integer> contractIds, Integer workspaceId) {
        // The count of matching contract rows is compared with the number of distinct ids, so
        // duplicates do not cause a false mismatch. For example, [4, 4, 7] with both contracts in
        // the workspace gives 2 == 2, which is true. An empty list gives 0 == 0, which is also
        // true.
        return dslContext.fetchCount(CONTRACT, CONTRACT.ID.in(contractIds).and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                == new HashSet<>(contractIds).size();
    }
}
