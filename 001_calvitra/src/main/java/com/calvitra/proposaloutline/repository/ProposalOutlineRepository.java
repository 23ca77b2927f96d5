/*
 * Reads and writes outline rows with jOOQ. Owner lookups and deletes key on the owner type name
 * and owner id with no workspace condition, while data and status updates go by outline id and
 * stamp modified_date.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

/** Rows of proposal_outline: one outline per owner (type and id). */
@Repository
@RequiredArgsConstructor
public class ProposalOutlineRepository {

    private final DSLContext dsl;

    public ProposalOutline create(ProposalOutline outline) {
        ProposalOutlineRecord record = dsl.newRecord(PROPOSAL_OUTLINE, outline);
        // ID is inserted only when the outline already has one; otherwise the database generates
        // it and store() loads it, and the result is a new pojo built from the record, not the
        // argument.
        record.changed(PROPOSAL_OUTLINE.ID, outline.getId() != null);
        record.store();
        return record.into(ProposalOutline.class);
    }

    /**
     * If several rows exist for one owner, the one with the highest id wins; none gives empty.
     */
    public Optional<ProposalOutline> findByOwner(String ownerType, Integer ownerId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType).and(PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId)))
                .orderBy(PROPOSAL_OUTLINE.ID.desc())
                .limit(1)
                .fetchOptionalInto(ProposalOutline.class);
    }

    /**
     * All outlines of the workspace, lowest id first; an empty list when there are none.
     */
    public List<ProposalOutline> findByWorkspaceId(Integer workspaceId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .orderBy(PROPOSAL_OUTLINE.ID)
                .fetchInto(ProposalOutline.class);
    }

    /** Removes the owner's outline; its items go with it (ON DELETE CASCADE). */
    public int deleteByOwner(String ownerType, Integer ownerId) {
        // Returns the number of rows deleted, 0 when the owner had no outline.
        return dsl.deleteFrom(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.OWNER_TYPE.eq(ownerType).and(PROPOSAL_OUTLINE.OWNER_ID.eq(ownerId)))
                .execute();
    }

    /**
     * Replaces data, section mapping, risks and status in one statement; null arguments write
     * NULL, and error_message is left as it is.
     */
    public void updateOutlineData(Integer id, JSONB outlineData, JSONB sectionMapping, JSONB risksAndAmbiguities,
                                  String status) {
        dsl.update(PROPOSAL_OUTLINE)
                .set(PROPOSAL_OUTLINE.OUTLINE_DATA, outlineData)
                .set(PROPOSAL_OUTLINE.SECTION_MAPPING, sectionMapping)
                .set(PROPOSAL_OUTLINE.RISKS_AND_AMBIGUITIES, risksAndAmbiguities)
                .set(PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(PROPOSAL_OUTLINE.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE.ID.eq(id))
                .execute();
    }

    /**
     * Status and error message are written together, so a null message clears an earlier error.
     */
    public void updateStatus(Integer id, String status, String errorMessage) {
        dsl.update(PROPOSAL_OUTLINE)
                .set(PROPOSAL_OUTLINE.PROCESSING_STATUS, status)
                .set(PROPOSAL_OUTLINE.ERROR_MESSAGE, errorMessage)
                .set(PROPOSAL_OUTLINE.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE.ID.eq(id))
                .execute();
    }
}
