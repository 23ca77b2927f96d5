/*
 * Reads and writes outline items with jOOQ. Methods that take a workspace id add the inWorkspace
 * condition; methods without one match by item or outline id alone. Multi-row title, field and
 * parent updates are sent as one JDBC batch of separate statements, while inserts go one row at a
 * time so each generated id can be read back.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineItemRecord;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Query;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Rows of proposal_outline_item. Lookups and changes that take a workspace id only touch items of
 * outlines in that workspace. Lists come in outline order (order_index, then id).
 */
@Repository
@RequiredArgsConstructor
public class ProposalOutlineItemRepository {

    /**
     * Alias of the joined document name; readers of the records returned by the join look the
     * value up by this name.
     */
    private static final String DOCUMENT_FILE_NAME = "document_file_name";

    private final DSLContext dsl;

    /**
     * Empty when the outline does not exist or lies in another workspace; the two cases cannot be
     * told apart here.
     */
    public List<ProposalOutlineItem> findByProposalOutlineId(Integer outlineId, Integer workspaceId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId).and(inWorkspace(workspaceId)))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, PROPOSAL_OUTLINE_ITEM.ID)
                .fetchInto(ProposalOutlineItem.class);
    }

    /**
     * Same order as findByProposalOutlineId but with no workspace condition, so the outline id
     * alone decides what comes back.
     */
    public List<ProposalOutlineItem> findByProposalOutlineIdOrdered(Integer outlineId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, PROPOSAL_OUTLINE_ITEM.ID)
                .fetchInto(ProposalOutlineItem.class);
    }

    /** Item columns plus the linked document's name as {@code document_file_name}. */
    public List<Record> findByProposalOutlineIdWithDocumentNames(Integer outlineId, Integer workspaceId) {
        // The left join keeps items with no linked document, or whose document row is gone, with
        // document_file_name null; the item's fields come first in each record and the alias last.
        return dsl.select(PROPOSAL_OUTLINE_ITEM.fields())
                .select(NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_FILE_NAME))
                .from(PROPOSAL_OUTLINE_ITEM)
                .leftJoin(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID))
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId).and(inWorkspace(workspaceId)))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, PROPOSAL_OUTLINE_ITEM.ID)
                .fetch()
                .stream().map(r -> (Record) r).toList();
    }

    /**
     * Items of every outline in the workspace that link to the document; because ordering runs
     * across outlines, items of different outlines with the same order_index are ordered by id.
     */
    public List<ProposalOutlineItem> findByNextgenDocumentId(Integer documentId, Integer workspaceId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId).and(inWorkspace(workspaceId)))
                .orderBy(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, PROPOSAL_OUTLINE_ITEM.ID)
                .fetchInto(ProposalOutlineItem.class);
    }

    /**
     * Empty when the id is unknown or the item's outline is in another workspace.
     */
    public Optional<ProposalOutlineItem> findById(Integer itemId, Integer workspaceId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.ID.eq(itemId).and(inWorkspace(workspaceId)))
                .fetchOptionalInto(ProposalOutlineItem.class);
    }

    /** Inserts the items and sets each one's generated id (and creation date) on the passed object. */
    public void batchInsert(List<ProposalOutlineItem> items) {
        // One timestamp for the whole call, so items inserted together share a creation date
        // unless they bring their own.
        OffsetDateTime now = OffsetDateTime.now();
        for (ProposalOutlineItem item : items) {
            // A creation date already set on the item is kept.
            if (item.getCreatedDate() == null) {
                item.setCreatedDate(now);
            }
            ProposalOutlineItemRecord record = dsl.newRecord(PROPOSAL_OUTLINE_ITEM, item);
            // Marking ID unchanged leaves it out of the INSERT, so the database generates the key
            // even if the item carries an id; store() then loads the generated key into the
            // record.
            record.changed(PROPOSAL_OUTLINE_ITEM.ID, false);
            record.store();
            // Writing the new id back onto the passed item lets later calls, such as
            // batchUpdateParentIds, address these rows.
            item.setId(record.getId());
        }
    }

    /** Writes every column of each item except its creation fields, parent_id included (null clears it). */
    public void batchUpdateItems(List<ProposalOutlineItem> items) {
        // All rows in the call get the same modified date.
        OffsetDateTime now = OffsetDateTime.now();
        List<Query> updates = new ArrayList<>();
        for (ProposalOutlineItem item : items) {
            // Every listed column is overwritten, so a field left null on the item becomes NULL in
            // the row, not only parent_id; items are expected to carry all their current values.
            updates.add(dsl.update(PROPOSAL_OUTLINE_ITEM)
                    .set(PROPOSAL_OUTLINE_ITEM.PARENT_ID, item.getParentId())
                    .set(PROPOSAL_OUTLINE_ITEM.TITLE, item.getTitle())
                    .set(PROPOSAL_OUTLINE_ITEM.LEVEL, item.getLevel())
                    .set(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, item.getOrderIndex())
                    .set(PROPOSAL_OUTLINE_ITEM.PAGE_LIMIT, item.getPageLimit())
                    .set(PROPOSAL_OUTLINE_ITEM.NOTES, item.getNotes())
                    .set(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID, item.getNextgenDocumentId())
                    .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, now)
                    .where(PROPOSAL_OUTLINE_ITEM.ID.eq(item.getId())));
        }
        dsl.batch(updates).execute();
    }

    /**
     * Deletes only ids that also belong to this outline and workspace; ids of other outlines are
     * left alone, and the returned count shows how many matched.
     */
    public int batchDeleteByIds(Collection<Integer> ids, Integer outlineId, Integer workspaceId) {
        return dsl.deleteFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(ids)
                        .and(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                        .and(inWorkspace(workspaceId)))
                .execute();
    }

    /**
     * Links items to the document; unlike batchDeleteByIds there is no outline condition, so items
     * of any outline in the workspace can be linked.
     */
    public int batchLinkDocument(Collection<Integer> ids, Integer documentId, Integer workspaceId) {
        return dsl.update(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID, documentId)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(ids).and(inWorkspace(workspaceId)))
                .execute();
    }

    /** Sets titles.get(i) on itemIds.get(i); returns how many rows changed. */
    public int batchUpdateTitles(List<Integer> itemIds, List<String> titles, Integer workspaceId) {
        // The lists are paired by position: ids [5, 9] with titles ["Intro", "Scope"] set item 5
        // to Intro and item 9 to Scope; titles must be at least as long as itemIds, and extra
        // titles are ignored.
        OffsetDateTime now = OffsetDateTime.now();
        List<Query> updates = new ArrayList<>();
        for (int i = 0; i < itemIds.size(); i++) {
            updates.add(dsl.update(PROPOSAL_OUTLINE_ITEM)
                    .set(PROPOSAL_OUTLINE_ITEM.TITLE, titles.get(i))
                    .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, now)
                    .where(PROPOSAL_OUTLINE_ITEM.ID.eq(itemIds.get(i)).and(inWorkspace(workspaceId))));
        }
        // Sums the per-statement counts; an unknown id or one outside the workspace adds 0, so the
        // total can be below itemIds.size().
        int changed = 0;
        for (int count : dsl.batch(updates).execute()) {
            changed += count;
        }
        return changed;
    }

    /** Moves every item of the outline after position afterOrderIndex by shift places. */
    public void shiftOrderIndexes(Integer outlineId, int afterOrderIndex, int shift, Integer workspaceId) {
        // Adds shift in SQL, so a negative shift closes a gap; items at or before afterOrderIndex
        // stay. Example: indexes 0, 1, 2, 3 with afterOrderIndex 1 and shift 2 become 0, 1, 4, 5,
        // freeing 2 and 3.
        dsl.update(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, PROPOSAL_OUTLINE_ITEM.ORDER_INDEX.plus(shift))
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId)
                        .and(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX.gt(afterOrderIndex))
                        .and(inWorkspace(workspaceId)))
                .execute();
    }

    /**
     * Writes only parent_id, matched by id alone, and leaves modified_date as it is; items need
     * ids, such as those batchInsert sets.
     */
    public void batchUpdateParentIds(List<ProposalOutlineItem> items) {
        List<Query> updates = new ArrayList<>();
        for (ProposalOutlineItem item : items) {
            updates.add(dsl.update(PROPOSAL_OUTLINE_ITEM)
                    .set(PROPOSAL_OUTLINE_ITEM.PARENT_ID, item.getParentId())
                    .where(PROPOSAL_OUTLINE_ITEM.ID.eq(item.getId())));
        }
        dsl.batch(updates).execute();
    }

    /**
     * Clears the document link but keeps the items, and refreshes their modified date.
     */
    public int batchUnlinkByIds(Collection<Integer> ids, Integer workspaceId) {
        return dsl.update(PROPOSAL_OUTLINE_ITEM)
                .setNull(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID)
                .set(PROPOSAL_OUTLINE_ITEM.MODIFIED_DATE, OffsetDateTime.now())
                .where(PROPOSAL_OUTLINE_ITEM.ID.in(ids).and(inWorkspace(workspaceId)))
                .execute();
    }

    /**
     * Deletes every item in the workspace that links to the document, across all its outlines, and
     * returns the count.
     */
    public int batchDeleteByDocumentId(Integer documentId, Integer workspaceId) {
        return dsl.deleteFrom(PROPOSAL_OUTLINE_ITEM)
                .where(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId).and(inWorkspace(workspaceId)))
                .execute();
    }

    /**
     * The filter is a subquery: the item's outline id must be one of the workspace's outline ids,
     * so it needs no join and can be and-ed into updates and deletes as well as selects.
     */
    private static Condition inWorkspace(Integer workspaceId) {
        return PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.in(
                DSL.select(PROPOSAL_OUTLINE.ID).from(PROPOSAL_OUTLINE).where(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId)));
    }
}
