/*
 * Reads and reorders the kanban board data of a workspace: its columns, each proposal's column and
 * slot, and per-column proposal counts. Board-level lookups use the DAO for the workspace's
 * boards, then jOOQ queries on the columns table. Column and proposal queries go through one
 * shared DSLContext. Callers combine the single-step methods, for example reading a position,
 * shifting neighbours and then inserting.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.tables.KanbanColumns.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.max;

import com.calvitra.documentstore.db.tables.daos.KanbanBoardsDao;
import com.calvitra.documentstore.db.tables.daos.ProposalKanbanPositionDao;
import com.calvitra.documentstore.db.tables.pojos.KanbanBoards;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.nextgen.dto.ProposalStageSummaryDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class KanbanRepository {

    private final DSLContext dslContext;
    private final KanbanBoardsDao kanbanBoardsDao;
    private final ProposalKanbanPositionDao proposalKanbanPositionDao;

    public KanbanRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        // Both DAOs share the context's configuration, so they run on the same connection settings
        // as the hand-written queries.
        this.kanbanBoardsDao = new KanbanBoardsDao(dslContext.configuration());
        this.proposalKanbanPositionDao = new ProposalKanbanPositionDao(dslContext.configuration());
    }

    public List<KanbanColumns> getKanbanColumnsByWorkspaceId(int workspaceId) {
        List<KanbanBoards> boards = kanbanBoardsDao.fetchByWorkspaceId(workspaceId);
        // A workspace with no board yields an empty list; with several boards only the first one
        // the DAO returns is used.
        if (boards.isEmpty()) return new ArrayList<>();

        return dslContext.selectFrom(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boards.get(0).getId()))
                .orderBy(KANBAN_COLUMNS.POSITION)
                .fetchInto(KanbanColumns.class);
    }

    /**
     * Gives the largest slot index in the column, so highest + 1 is the next free slot at the
     * bottom.
     */
    public int getHighestPositionInColumn(int columnId) {
        Integer highestPosition = dslContext.select(max(PROPOSAL_KANBAN_POSITION.POSITION))
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .fetchOneInto(Integer.class);

        // MAX over zero rows is SQL NULL, mapped to -1 so that an empty column gives a next slot
        // of 0.
        return highestPosition != null ? highestPosition : -1;
    }

    public void addProposalToColumn(com.calvitra.documentstore.db.tables.pojos.ProposalKanbanPosition position) {
        proposalKanbanPositionDao.insert(position);
    }

    /**
     * Returns a map keyed by the two field names, or null when the proposal has no position row;
     * jOOQ's fetchOneMap throws if more than one row matches.
     */
    public Map<String, Object> getProposalPosition(int proposalId) {
        return dslContext.select(PROPOSAL_KANBAN_POSITION.COLUMN_ID, PROPOSAL_KANBAN_POSITION.POSITION)
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(proposalId))
                .fetchOneMap();
    }

    /**
     * Adds shift to every position in the inclusive range [min, max] of one column. For example
     * min 2, max 4, shift 1: slots 2, 3, 4 become 10002 to 10004, then 3, 4, 5.
     */
    public void shiftPositionsInColumnRange(int columnId, int min, int max, int shift) {
        int TEMP_OFFSET = 10000;

        // Move the range out of the way first, then into its shifted place, so positions never collide mid-update.
        dslContext.update(PROPOSAL_KANBAN_POSITION)
                .set(PROPOSAL_KANBAN_POSITION.POSITION, PROPOSAL_KANBAN_POSITION.POSITION.plus(TEMP_OFFSET))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .and(PROPOSAL_KANBAN_POSITION.POSITION.ge(min))
                .and(PROPOSAL_KANBAN_POSITION.POSITION.le(max))
                .execute();

        // Matches only the parked rows, so positions outside [min, max] stay put, provided no
        // untouched row already sits at min + 10000 or above.
        dslContext.update(PROPOSAL_KANBAN_POSITION)
                .set(PROPOSAL_KANBAN_POSITION.POSITION, PROPOSAL_KANBAN_POSITION.POSITION.plus(shift - TEMP_OFFSET))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .and(PROPOSAL_KANBAN_POSITION.POSITION.ge(min + TEMP_OFFSET))
                .and(PROPOSAL_KANBAN_POSITION.POSITION.le(max + TEMP_OFFSET))
                .execute();
    }

    /**
     * Deletes every position row for the proposal; a proposal with none is a no-op.
     */
    public void removeProposalFromColumn(int proposalId) {
        dslContext.deleteFrom(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(proposalId))
                .execute();
    }

    public String getFirstColumnName(int workspaceId) {
        List<KanbanBoards> boards = kanbanBoardsDao.fetchByWorkspaceId(workspaceId);
        // Without a board the fixed name is returned; a board with no columns yields null from
        // fetchOneInto.
        if (boards.isEmpty()) return "INITIATED";

        return dslContext.select(KANBAN_COLUMNS.NAME)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boards.get(0).getId()))
                .orderBy(KANBAN_COLUMNS.POSITION.asc())
                .limit(1)
                .fetchOneInto(String.class);
    }

    /**
     * Only name and colour are filled on the returned object; the result is null when the proposal
     * has no position row.
     */
    public KanbanColumns getStageInfoForProposal(int proposalId) {
        return dslContext.select(KANBAN_COLUMNS.NAME, KANBAN_COLUMNS.COLOR)
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(proposalId))
                .fetchOneInto(KanbanColumns.class);
    }

    /**
     * Unlike the other board lookups, this one counts columns across all of the workspace's
     * boards. COUNT(PROPOSAL.ID) skips the NULLs from unmatched or archived rows. For example, two
     * positions with one archived give 1. Grouping by column id keeps same-named columns apart.
     */
    public ProposalStageSummaryDTO summarizeProposalsByStage(int workspaceId) {
        // Left join from kanban columns so columns with zero proposals are still included.
        // Filter archived proposals in the ON clause so the join stays outer.
        List<ProposalStageSummaryDTO.StageCountDTO> byStage = dslContext
                .select(
                        KANBAN_COLUMNS.NAME,
                        KANBAN_COLUMNS.COLOR,
                        count(PROPOSAL.ID))
                .from(KANBAN_BOARDS)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.BOARD_ID.eq(KANBAN_BOARDS.ID))
                .leftJoin(PROPOSAL_KANBAN_POSITION).on(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(KANBAN_COLUMNS.ID))
                .leftJoin(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                                           .and(PROPOSAL.ARCHIVED_AT.isNull()))
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .groupBy(KANBAN_COLUMNS.ID, KANBAN_COLUMNS.NAME, KANBAN_COLUMNS.POSITION, KANBAN_COLUMNS.COLOR)
                .orderBy(KANBAN_COLUMNS.POSITION)
                .fetch(rec -> new ProposalStageSummaryDTO.StageCountDTO(
                        rec.get(KANBAN_COLUMNS.NAME),
                        rec.get(count(PROPOSAL.ID)),
                        rec.get(KANBAN_COLUMNS.COLOR)));

        // The total is the sum of the per-column counts, so a workspace without boards gives an
        // empty list and 0.
        int total = byStage.stream().mapToInt(ProposalStageSummaryDTO.StageCountDTO::count).sum();
        return new ProposalStageSummaryDTO(total, byStage);
    }

}
