/*
 * Converts one jOOQ row from the kanban columns table into a ProposalStage, attaching a proposal
 * count that the caller computed separately.
 */
package com.calvitra.nextgen.proposalstages.mapper;

import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;

import com.calvitra.nextgen.proposalstages.dto.ProposalStage;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jooq.Record;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ProposalStageMapper {

    public static ProposalStage asProposalStage(Record record, Integer proposalCount) {
        ProposalStage stage = new ProposalStage();
        stage.setId(record.get(KANBAN_COLUMNS.ID));
        stage.setName(record.get(KANBAN_COLUMNS.NAME));
        stage.setPosition(record.get(KANBAN_COLUMNS.POSITION));
        stage.setColor(record.get(KANBAN_COLUMNS.COLOR));
        // created_by, updated_by and locked are read by plain column name, so the record must
        // contain those columns, as the repository's selects do.
        stage.setCreatedBy(record.get("created_by", String.class));
        stage.setUpdatedBy(record.get("updated_by", String.class));
        stage.setLocked(record.get("locked", Boolean.class));
        // A null updated_at leaves lastUpdated null; otherwise the value's toString text is
        // stored.
        var updatedAt = record.get(KANBAN_COLUMNS.UPDATED_AT);
        if (updatedAt != null) {
            stage.setLastUpdated(updatedAt.toString());
        }
        stage.setProposalCount(proposalCount);
        return stage;
    }
}
