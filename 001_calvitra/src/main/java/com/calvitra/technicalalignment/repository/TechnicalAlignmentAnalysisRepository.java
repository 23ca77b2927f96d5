package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.TA_ANALYSES;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Technical-alignment analyses (ta_analyses). */
@Repository
@RequiredArgsConstructor
public class TechnicalAlignmentAnalysisRepository {
    private final DSLContext dslContext;

    /** The newest analysis of the workspace's owner. */
    public Optional<TaAnalyses> getLatestAnalysisForOwner(TaOwnerType ownerType, int ownerId, int workspaceId) {
        return dslContext.selectFrom(TA_ANALYSES)
                .where(TA_ANALYSES.OWNER_TYPE.eq(ownerType).and(TA_ANALYSES.OWNER_ID.eq(ownerId))
                        .and(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(TA_ANALYSES.ID.desc())
                .limit(1)
                .fetchOptionalInto(TaAnalyses.class);
    }
}
