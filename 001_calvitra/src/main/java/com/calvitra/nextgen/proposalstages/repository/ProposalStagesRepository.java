/*
 * Reads and writes kanban columns, exposed as proposal stages, and the placement rows that tie
 * proposals to columns, all through jOOQ. A workspace resolves to the first kanban board found for
 * it, and stage lists and lookups filter columns by that board. Per-column proposal counts come
 * from a grouped join and are merged into each mapped stage. Reordering happens in two steps:
 * setTemporaryPositions first moves every column of a board to negative positions, and
 * updateStagePosition then assigns the final ones. Each method runs its statements one by one on
 * the shared DSLContext and opens no transaction itself.
 */
package com.calvitra.nextgen.proposalstages.repository;

import static com.calvitra.documentstore.db.tables.KanbanColumns.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.tables.ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION;
import static org.jooq.impl.DSL.field;

import com.calvitra.documentstore.db.tables.daos.KanbanBoardsDao;
import com.calvitra.documentstore.db.tables.daos.KanbanColumnsDao;
import com.calvitra.nextgen.exception.ProposalStagesException;
import com.calvitra.nextgen.proposalstages.dto.ProposalStage;
import com.calvitra.nextgen.proposalstages.mapper.ProposalStageMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ProposalStagesRepository {

    /**
     * Unqualified fields referenced by column name. They are used both to select these columns and
     * to write them on KANBAN_COLUMNS.
     */
    private static final Field<String> CREATED_BY = field("created_by", String.class);
    private static final Field<String> UPDATED_BY = field("updated_by", String.class);
    private static final Field<Boolean> LOCKED = field("locked", Boolean.class);

    private final DSLContext dslContext;
    private final KanbanBoardsDao kanbanBoardsDao;
    private final KanbanColumnsDao kanbanColumnsDao;

    /**
     * Both DAOs are built from the DSLContext's configuration, so they run on the same connection
     * setup as the hand-written queries.
     */
    public ProposalStagesRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        this.kanbanBoardsDao = new KanbanBoardsDao(dslContext.configuration());
        this.kanbanColumnsDao = new KanbanColumnsDao(dslContext.configuration());
    }

    /**
     * When a workspace has several boards, only the first one in the DAO's result is used. When it
     * has none, the result is empty.
     */
    public Optional<Integer> getBoardIdByWorkspace(int workspaceId) {
        var boards = kanbanBoardsDao.fetchByWorkspaceId(workspaceId);
        return boards.isEmpty() ? Optional.empty() : Optional.of(boards.get(0).getId());
    }

    /**
     * Returns an empty list when the workspace has no board. Stages come back ordered by position.
     */
    public List<ProposalStage> getProposalStages(int workspaceId) {
        var boardIdOpt = getBoardIdByWorkspace(workspaceId);
        if (boardIdOpt.isEmpty()) {
            return List.of();
        }
        int boardId = boardIdOpt.get();
        // Columns without proposals are absent from this map and fall back to 0. For example, if
        // column 7 holds 3 proposals and column 8 none, the map is {7=3} and the stages get counts
        // 3 and 0.
        Map<Integer, Integer> proposalCounts = getProposalCountsByColumn(boardId);
        return dslContext
                .select(
                        KANBAN_COLUMNS.ID,
                        KANBAN_COLUMNS.NAME,
                        KANBAN_COLUMNS.POSITION,
                        KANBAN_COLUMNS.COLOR,
                        KANBAN_COLUMNS.UPDATED_AT,
                    CREATED_BY,
                    UPDATED_BY,
                    LOCKED)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .orderBy(KANBAN_COLUMNS.POSITION)
                .fetch()
                .stream()
                .map(r -> ProposalStageMapper.asProposalStage(r, proposalCounts.getOrDefault(r.get(KANBAN_COLUMNS.ID), 0)))
                .toList();
    }

    /**
     * The join restricts counting to columns of this board. Grouping by column id yields one entry
     * per column that has at least one placement row.
     */
    private Map<Integer, Integer> getProposalCountsByColumn(int boardId) {
        return dslContext
                .select(
                        PROPOSAL_KANBAN_POSITION.COLUMN_ID,
                        DSL.count())
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS)
                .on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .groupBy(PROPOSAL_KANBAN_POSITION.COLUMN_ID)
                .fetchMap(PROPOSAL_KANBAN_POSITION.COLUMN_ID, DSL.count());
    }

    /**
     * Throws when the workspace has no board, or when the id is not a column of that board. The
     * board filter keeps a column of another workspace from being returned.
     */
    public ProposalStage getOneProposalStage(int id, int workspaceId) throws ProposalStagesException {
        var boardIdOpt = getBoardIdByWorkspace(workspaceId);
        if (boardIdOpt.isEmpty()) {
            throw new ProposalStagesException("No kanban board found for workspace " + workspaceId);
        }
        var record = dslContext
                .select(
                        KANBAN_COLUMNS.ID,
                        KANBAN_COLUMNS.NAME,
                        KANBAN_COLUMNS.POSITION,
                        KANBAN_COLUMNS.COLOR,
                        KANBAN_COLUMNS.UPDATED_AT,
                    CREATED_BY,
                    UPDATED_BY,
                    LOCKED)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.ID.eq(id))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardIdOpt.get()))
                .fetchOne();
        if (record == null) {
            throw new ProposalStagesException("Proposal stage id " + id + " does not belong to workspace " + workspaceId);
        }
        // Counts are computed for the whole board and then looked up for this one column,
        // defaulting to 0.
        Map<Integer, Integer> proposalCounts = getProposalCountsByColumn(boardIdOpt.get());
        return ProposalStageMapper.asProposalStage(record, proposalCounts.getOrDefault(id, 0));
    }

    /**
     * New stages always start unlocked, with the same user recorded as creator and updater. The
     * position is taken from the stage as given.
     */
    public void insertProposalStage(int boardId, ProposalStage stage, String username) {
        dslContext
                .insertInto(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.BOARD_ID, boardId)
                .set(KANBAN_COLUMNS.NAME, stage.getName())
                .set(KANBAN_COLUMNS.POSITION, stage.getPosition())
                .set(KANBAN_COLUMNS.COLOR, stage.getColor())
                .set(KANBAN_COLUMNS.CREATED_AT, LocalDateTime.now())
                .set(KANBAN_COLUMNS.UPDATED_AT, LocalDateTime.now())
                .set(CREATED_BY, username)
                .set(UPDATED_BY, username)
                .set(LOCKED, false)
                .execute();
    }

    /**
     * Matches on id alone and writes name, position and color exactly as they are in the stage.
     */
    public void updateProposalStage(ProposalStage stage, String username) {
        dslContext
                .update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.NAME, stage.getName())
                .set(KANBAN_COLUMNS.POSITION, stage.getPosition())
                .set(KANBAN_COLUMNS.COLOR, stage.getColor())
                .set(KANBAN_COLUMNS.UPDATED_AT, LocalDateTime.now())
                .set(UPDATED_BY, username)
                .where(KANBAN_COLUMNS.ID.eq(stage.getId()))
                .execute();
    }

    /**
     * Same as updateProposalStage, except that the stored position is left untouched.
     */
    public void updateProposalStageWithoutPosition(ProposalStage stage, String username) {
        dslContext
                .update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.NAME, stage.getName())
                .set(KANBAN_COLUMNS.COLOR, stage.getColor())
                .set(KANBAN_COLUMNS.UPDATED_AT, LocalDateTime.now())
                .set(UPDATED_BY, username)
                .where(KANBAN_COLUMNS.ID.eq(stage.getId()))
                .execute();
    }

    /**
     * Gives the board's columns the positions -1, -2, ... in id order. For example, ids 4, 9 and
     * 12 get -1, -2 and -3. This moves them out of the positive range, so no later positive
     * position set by updateStagePosition equals one still held by another column.
     */
    public void setTemporaryPositions(int boardId) {
        List<Integer> stageIds = dslContext
                .select(KANBAN_COLUMNS.ID)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .orderBy(KANBAN_COLUMNS.ID)
                .fetchInto(Integer.class);

        for (int i = 0; i < stageIds.size(); i++) {
            dslContext
                    .update(KANBAN_COLUMNS)
                    .set(KANBAN_COLUMNS.POSITION, -(i + 1))
                    .where(KANBAN_COLUMNS.ID.eq(stageIds.get(i)))
                    .execute();
        }
    }

    public void updateStagePosition(int stageId, int position, String username) {
        dslContext
                .update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.POSITION, position)
                .set(KANBAN_COLUMNS.UPDATED_AT, LocalDateTime.now())
                .set(UPDATED_BY, username)
                .where(KANBAN_COLUMNS.ID.eq(stageId))
                .execute();
    }

    /**
     * Deletes the column by id only. Placement rows are not touched here, so moving its proposals
     * with moveProposalsToColumn has to happen beforehand if they are to be kept.
     */
    public void deleteProposalStage(int id) {
        kanbanColumnsDao.deleteById(id);
    }

    public int getProposalCountForStage(int stageId) {
        Integer count = dslContext
                .selectCount()
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(stageId))
                .fetchOneInto(Integer.class);
        // Guards against a null result by treating it as zero proposals.
        return count != null ? count : 0;
    }

    /**
     * Appends the source column's proposals after those already in the target, keeping their
     * relative order. If the target's highest position is 5 and the source holds positions 1, 2
     * and 3, they become 6, 7 and 8. An empty target starts at 1.
     */
    public void moveProposalsToColumn(int fromColumnId, int toColumnId) {
        Integer highestPosition = dslContext
                .select(DSL.max(PROPOSAL_KANBAN_POSITION.POSITION))
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(toColumnId))
                .fetchOneInto(Integer.class);
        int startPosition = highestPosition != null ? highestPosition + 1 : 1;

        List<Integer> proposalIds = dslContext
                .select(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(fromColumnId))
                .orderBy(PROPOSAL_KANBAN_POSITION.POSITION)
                .fetchInto(Integer.class);

        // One update per proposal, keyed by proposal id, so each placement row moves to the target
        // column with its new position.
        for (int i = 0; i < proposalIds.size(); i++) {
            dslContext
                    .update(PROPOSAL_KANBAN_POSITION)
                    .set(PROPOSAL_KANBAN_POSITION.COLUMN_ID, toColumnId)
                    .set(PROPOSAL_KANBAN_POSITION.POSITION, startPosition + i)
                    .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(proposalIds.get(i)))
                    .execute();
        }
    }

    /**
     * getOneProposalStage is called only for its checks: it throws if the workspace has no board
     * or the stage is not on it, and its result is discarded. The update sets locked and
     * updated_by but leaves updated_at unchanged.
     */
    public void updateLockForStage(int workspaceId, int id, boolean lock, String username) throws ProposalStagesException {
        getOneProposalStage(id, workspaceId);
        dslContext
                .update(KANBAN_COLUMNS)
                .set(LOCKED, lock)
            .set(UPDATED_BY, username)
                .where(KANBAN_COLUMNS.ID.eq(id))
                .execute();
    }

    /**
     * Looks up the stage's position by id, then takes the nearest lower position (getPrevious) or
     * nearest higher position on the board. With positions 1, 3 and 4 and the current stage at 3,
     * previous gives the stage at 1 and next gives the one at 4. A missing board, a missing stage
     * or no neighbour yields empty.
     */
    public Optional<Integer> getAdjacentStageId(int stageId, int workspaceId, boolean getPrevious) {
        var boardIdOpt = getBoardIdByWorkspace(workspaceId);
        if (boardIdOpt.isEmpty()) {
            return Optional.empty();
        }
        int boardId = boardIdOpt.get();
        Integer currentPosition = dslContext
                .select(KANBAN_COLUMNS.POSITION)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.ID.eq(stageId))
                .fetchOneInto(Integer.class);
        if (currentPosition == null) {
            return Optional.empty();
        }
        Integer adjacentId;
        if (getPrevious) {
            adjacentId = dslContext
                    .select(KANBAN_COLUMNS.ID)
                    .from(KANBAN_COLUMNS)
                    .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                    .and(KANBAN_COLUMNS.POSITION.lt(currentPosition))
                    .orderBy(KANBAN_COLUMNS.POSITION.desc())
                    .limit(1)
                    .fetchOneInto(Integer.class);
        } else {
            adjacentId = dslContext
                    .select(KANBAN_COLUMNS.ID)
                    .from(KANBAN_COLUMNS)
                    .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                    .and(KANBAN_COLUMNS.POSITION.gt(currentPosition))
                    .orderBy(KANBAN_COLUMNS.POSITION.asc())
                    .limit(1)
                    .fetchOneInto(Integer.class);
        }
        return Optional.ofNullable(adjacentId);
    }

    /**
     * Returns the fixed name "INITIATED" when the workspace has no board. Otherwise it returns the
     * name of the lowest-positioned column, or null if the board has no columns.
     */
    public String getFirstColumnName(int workspaceId) {
        var boardIdOpt = getBoardIdByWorkspace(workspaceId);
        if (boardIdOpt.isEmpty()) {
            return "INITIATED";
        }
        return dslContext
                .select(KANBAN_COLUMNS.NAME)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardIdOpt.get()))
                .orderBy(KANBAN_COLUMNS.POSITION.asc())
                .limit(1)
                .fetchOneInto(String.class);
    }
}
