/*
 * Keeps per-workspace alignment scores keyed by record id and workspace id. Callers fetch an
 * existing record or create one with newScore, fill it and hand it to save, which upserts on that
 * pair. deleteByWorkspace clears one workspace's scores, and findWorkspacesWithProfile lists the
 * workspaces that have a UK-tender profile.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;
import static com.calvitra.documentstore.db.Tables.UK_TENDER_ORGANISATION;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** A workspace's UK-tender alignment scores of the stored OCDS records (id = record id). */
@Repository
@RequiredArgsConstructor
public class UkTenderOpportunitySearchBusinessAlignmentRepository {
    private final DSLContext dslContext;

    public OpportunitySearchBusinessAlignmentUkTenderRecord findByIdAndWorkspaceId(int id, int workspaceId) {
        // Both keys must match; null when the workspace has no score for that id.
        return dslContext.fetchOne(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER,
                OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID.eq(id)
                        .and(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID.eq(workspaceId)));
    }

    public OpportunitySearchBusinessAlignmentUkTenderRecord newScore() {
        // The new record is attached to this context but not stored; it reaches the table only
        // through save.
        return dslContext.newRecord(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER);
    }

    /** Stores the score, replacing the workspace's stored score of the same record. */
    public void save(OpportunitySearchBusinessAlignmentUkTenderRecord score) {
        // ON CONFLICT on (ID, WORKSPACE_ID) needs a unique constraint over those columns. On a
        // conflict, the same record values overwrite the existing row, and only the fields changed
        // on the record are written.
        dslContext.insertInto(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER).set(score)
                .onConflict(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID, OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID)
                .doUpdate().set(score).execute();
    }

    public void deleteByWorkspace(int workspaceId) {
        // Removes every score of the workspace in one statement.
        dslContext.deleteFrom(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER)
                .where(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID.eq(workspaceId)).execute();
    }

    /** The workspaces that have a UK-tender profile. */
    public List<Integer> findWorkspacesWithProfile() {
        // One entry per profile row, in no defined order.
        return dslContext.select(UK_TENDER_ORGANISATION.WORKSPACE_ID).from(UK_TENDER_ORGANISATION).fetchInto(Integer.class);
    }
}
