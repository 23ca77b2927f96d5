package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;

import com.calvitra.documentstore.db.tables.pojos.MiscAnalysis;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Misc analyses; only the lookup the access check needs. */
@Repository
@RequiredArgsConstructor
public class MiscAnalysisRepository {
    private final DSLContext dslContext;

    /** The workspace's analysis unless it is deleted. */
    public Optional<MiscAnalysis> findById(int workspaceId, int id) {
        return dslContext.selectFrom(MISC_ANALYSIS)
                .where(MISC_ANALYSIS.ID.eq(id).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)))
                .and(MISC_ANALYSIS.DELETED.isNull().or(MISC_ANALYSIS.DELETED.isFalse()))
                .fetchOptionalInto(MiscAnalysis.class);
    }

    /** Whether the workspace has the analysis (and it is not deleted). */
    public boolean exists(int workspaceId, int id) {
        return findById(workspaceId, id).isPresent();
    }
}
