package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.documentstore.db.tables.pojos.ProposalKanbanPosition;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.dto.KanbanColumn;
import com.calvitra.nextgen.dto.KanbanProposal;
import com.calvitra.nextgen.dto.KanbanProposalRow;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.dto.ProposalStageSummaryDTO;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.repository.KanbanRepository;
import com.calvitra.nextgen.repository.ProposalRepository;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class ProposalKanbanService {

    private final ProposalRepository proposalRepository;
    private final KanbanRepository kanbanRepository;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;


    /**
     * Retrieves all Kanban columns for the current workspace along with the proposals in each column.
     *
     * @return a list of {@link KanbanColumn} objects, each containing its corresponding {@link KanbanProposal} items.
     * Returns an empty list if no columns exist for the workspace.
     */
    public List<KanbanColumn> getKanbanColumnsWithProposals() {
        // Fetch Kanban columns for the current workspace
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<KanbanColumns> columns = kanbanRepository.getKanbanColumnsByWorkspaceId(workspaceId);

        // Early return if no columns exist
        if (columns.isEmpty()) {
            // An empty board also skips the proposal query.
            return Collections.emptyList();
        }

        // Fetch proposals for all columns in a single query
        List<Integer> columnIds = columns.stream().map(KanbanColumns::getId).toList();

        // All column ids are passed so that every column gets an entry, even a column with no
        // proposals.
        Map<Integer, List<KanbanProposalRow>> rowsByColumn = groupByColumn(
                proposalRepository.getProposalOpportunitiesInKanbanColumns(columnIds),
                columnIds
        );

        return columns.stream()
                .map(column -> createKanbanColumn(column, rowsByColumn))
                .toList();
    }

    /**
     * Updates the position of a proposal in the Kanban board.
     * This method handles:
     * - Moving a proposal between columns
     * - Repositioning a proposal within the same column
     * - Appending a proposal to the end of a column when no position is specified
     *
     * The method ensures that all affected proposals maintain correct sequential positions.
     *
     * @param proposalId      the ID of the proposal to move
     * @param targetColumnId  the ID of the destination column (can be null to skip column change)
     * @param targetPosition  the desired position in the target column (can be null to append to end)
     * @return List<KanbanColumn>  returns the refreshed Kanban board with all proposals in their updated positions
     * @throws ProposalNotFoundException if the proposal doesn't exist in any column
     * @throws SQLException              if there's a database error during the update operations
     */
    @Transactional(rollbackFor = Exception.class)
    public List<KanbanColumn> updateProposalPosition(int proposalId, Integer targetColumnId, Integer targetPosition) throws ProposalNotFoundException, SQLException {
        // 1. Get the proposal's current position data
        Map<String, Object> positionData = kanbanRepository.getProposalPosition(proposalId);
        // A null result means the proposal has no Kanban position row.
        if (positionData == null) {
            throw new ProposalNotFoundException("Proposal not found in any Kanban column");
        }

        // Values are read through Number, so any numeric type the repository returns for column_id
        // and position is accepted.
        Integer currentColumnId = ((Number) positionData.get("column_id")).intValue();
        Integer currentPosition = ((Number) positionData.get("position")).intValue();

        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The proposal's current column must belong to the caller's workspace. A proposal in
        // another workspace's column gets the same exception and message as one with no position
        // row, so callers cannot tell the two cases apart.
        boolean inWorkspace = kanbanRepository.getKanbanColumnsByWorkspaceId(workspaceId).stream()
                .anyMatch(c -> c.getId() != null && c.getId().intValue() == currentColumnId.intValue());
        if (!inWorkspace) {
            throw new ProposalNotFoundException("Proposal not found in any Kanban column");
        }

        // 2. Check if this is a no-op operation (no change in position or column)
        boolean sameColumn = (targetColumnId == null || targetColumnId.intValue() == currentColumnId.intValue());
        // A null target position means "keep the current slot" within a column. A null target
        // column means "stay in this column".
        boolean samePosition = (targetPosition == null || targetPosition.intValue() == currentPosition.intValue());

        // A no-op move returns the board without sending an event or logging activity.
        if (sameColumn && samePosition) {
            return getKanbanColumnsWithProposals();
        }

        if (!sameColumn) {
            // 3. Case 1: Moving between columns
            moveProposalToNewColumn(proposalId, currentColumnId, currentPosition, targetColumnId, targetPosition);
            // The status is written after the move, in the same transaction. If the target column
            // is not in this workspace, the failure rolls back the move as well.
            updateProposalStatus(proposalId, targetColumnId);
        } else {
            // 4. Case 2: Moving within the same column
            moveProposalWithinColumn(proposalId, currentColumnId, currentPosition, targetPosition);
        }

        Context ctx = contextManagerService.getContext();
        // The event and the activity log are only reached after a real move.
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.PROPOSAL_STAGE_UPDATED.toString(), new Date());

        workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId().intValue(), ctx.getUsername(), null,  null,  null, 119);

        return getKanbanColumnsWithProposals();
    }


    // Function to update the proposal's state based on the column moved
    private void updateProposalStatus(int proposalId, Integer targetColumnId) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<KanbanColumns> columns = kanbanRepository.getKanbanColumnsByWorkspaceId(workspaceId);

        // The status takes the name of the target column. orElseThrow raises
        // NoSuchElementException when no workspace column has that id.
        String status = columns.stream()
                .filter(c -> c.getId().equals(targetColumnId))
                .findFirst()
                .orElseThrow()
                .getName();

        proposalRepository.updateStatus(proposalId, workspaceId, status);
    }

    /**
     * Both the target slot and the target column's highest position are read before anything
     * changes. The proposal is then removed and the rows after its old slot move down by one to
     * close the gap. Example: removing position 2 turns 3 and 4 into 2 and 3.
     */
    private void moveProposalToNewColumn(Integer proposalId,
                                         Integer currentColumnId,
                                         Integer currentPosition,
                                         Integer targetColumnId,
                                         Integer targetPosition) {
        // Determine the actual target position
        int actualTargetPosition = determineTargetPosition(targetColumnId, targetPosition);

        // Get highest position in target column before making changes
        int highestInTarget = kanbanRepository.getHighestPositionInColumn(targetColumnId);

        // Remove proposal from current column
        kanbanRepository.removeProposalFromColumn(proposalId);

        // Shift positions in source column up
        kanbanRepository.shiftPositionsInColumnRange(
                currentColumnId,
                currentPosition + 1,
                kanbanRepository.getHighestPositionInColumn(currentColumnId) + 1,
                -1
        );

        // Shift positions in target column down if needed
        if (highestInTarget >= actualTargetPosition) {
            // This shift runs only when the target slot is already occupied. Example: with target
            // 1 and highest 3, positions 1..3 become 2..4 and the proposal goes into 1. When
            // appending, the target slot is above the highest position, so nothing shifts.
            kanbanRepository.shiftPositionsInColumnRange(
                    targetColumnId,
                    actualTargetPosition,
                    highestInTarget,
                    1
            );
        }

        // Insert proposal into target column at correct position
        ProposalKanbanPosition proposalKanbanPosition = buildProposalKanbanPosition(proposalId, targetColumnId, actualTargetPosition);
        kanbanRepository.addProposalToColumn(proposalKanbanPosition);

        log.info("Moved proposal ID={} from column ID={} position={} to column ID={} position={}",
                proposalId, currentColumnId, currentPosition,
                targetColumnId, actualTargetPosition);
    }

    /**
     * A null target appends the proposal after the column's highest position.
     */
    private int determineTargetPosition(Integer columnId, Integer targetPosition) {
        if (targetPosition == null) {
            return kanbanRepository.getHighestPositionInColumn(columnId) + 1;
        }
        return targetPosition;

    }

    /**
     * targetPosition is never null here, because a null target in the same column is treated as a
     * no-op and returns early. The row is removed before shifting so it is not shifted with its
     * neighbours. Example: moving 4 to 1 shifts positions 1..3 to 2..4, and moving 1 to 4 shifts
     * positions 2..4 to 1..3.
     */
    private void moveProposalWithinColumn(int proposalId,
                                          Integer columnId,
                                          Integer currentPosition,
                                          Integer targetPosition) {
        // Remove from current position
        kanbanRepository.removeProposalFromColumn(proposalId);

        // Shift positions based on movement direction
        if (targetPosition < currentPosition) {
            // Moving up - shift down positions between target and current
            kanbanRepository.shiftPositionsInColumnRange(
                    columnId,
                    targetPosition,
                    currentPosition - 1,
                    1
            );
        } else {
            // Moving down - shift up positions between current and target
            kanbanRepository.shiftPositionsInColumnRange(
                    columnId,
                    currentPosition + 1,
                    targetPosition,
                    -1
            );
        }

        // Insert at new position
        ProposalKanbanPosition proposalKanbanPosition = buildProposalKanbanPosition(proposalId, columnId, targetPosition);
        kanbanRepository.addProposalToColumn(proposalKanbanPosition);

        log.info("Moved proposal ID={} within column ID={} from position={} to position={}",
                proposalId, columnId, currentPosition, targetPosition);
    }

  private KanbanColumn createKanbanColumn(KanbanColumns column,
                                            Map<Integer, List<KanbanProposalRow>> proposalsGroupedByColumn) {
        // The fallback only matters for ids that were not pre-seeded by groupByColumn.
        List<KanbanProposal> items = proposalsGroupedByColumn.getOrDefault(column.getId(), new ArrayList<>())
                .stream()
                .map(this::toKanbanProposal)
                .toList();

        return KanbanColumn.builder()
                .id(column.getId())
                .title(column.getName())
                .position(column.getPosition())
                .color(column.getColor())
                .items(items)
                .build();
    }

    private KanbanProposal toKanbanProposal(KanbanProposalRow kanbanProposalRow) {
        // Build the common part of KanbanProposal
        KanbanProposal.KanbanProposalBuilder builder = KanbanProposal.builder()
                .id(kanbanProposalRow.getProposal_id())
                .opportunityId(kanbanProposalRow.getOpportunityId())
                .title(kanbanProposalRow.getTitle())
                .columnId(kanbanProposalRow.getColumn_id())
                .position(kanbanProposalRow.getPosition())
                .startedBy(kanbanProposalRow.getStartedBy());

        Object details = kanbanProposalRow.getProposalDetailsDTO();

        // The type of the details object decides where departmentAgency and dueDate come from. Any
        // other type, or null, leaves both unset.
        if (details instanceof ProposalDetailsSamGovDTO usGov) {
            builder.departmentAgency(usGov.getDepartmentAgency())
                    .dueDate(usGov.getResponseDeadline());
        } else if (details instanceof ProposalDetailsManualDTO simple) {
            builder.departmentAgency(simple.getCustomer())
                    .dueDate(simple.getDueDate());
        }

        return builder.build();
    }

    private Map<Integer, List<KanbanProposalRow>> groupByColumn(
            List<KanbanProposalRow> kanbanProposalRows,
            List<Integer> columnIds) {

        // The map is pre-seeded with an empty list per column. Duplicate column ids make
        // Collectors.toMap throw IllegalStateException.
        Map<Integer, List<KanbanProposalRow>> grouped = columnIds.stream()
                .collect(Collectors.toMap(id -> id, id -> new ArrayList<>()));

        for (KanbanProposalRow kanbanProposalRow : kanbanProposalRows) {
            Integer columnId = kanbanProposalRow.getColumn_id();
            List<KanbanProposalRow> list = grouped.get(columnId);
            // Rows whose column id is not among the workspace's columns are dropped.
            if (list != null) {
                list.add(kanbanProposalRow);
            }
        }

        return grouped;
    }

    private ProposalKanbanPosition buildProposalKanbanPosition(int proposalId, int firstColumnId, int highestPosition) {
        ProposalKanbanPosition proposalPosition = new ProposalKanbanPosition();
        proposalPosition.setProposalId(proposalId);
        proposalPosition.setColumnId(firstColumnId);
        proposalPosition.setPosition(highestPosition);
        // movedAt is stamped at build time, so every insert records when it happened.
        proposalPosition.setMovedAt(LocalDateTime.now());

        return proposalPosition;
    }

    public List<ProposalListItem> getProposalsForListView(String sortColumn, String sortDirection) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The sort column and direction are passed to the repository unchanged.
        return proposalRepository.getProposalsForListView(workspaceId, sortColumn, sortDirection);
    }

    public ProposalStageSummaryDTO summarizeProposals() {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return kanbanRepository.summarizeProposalsByStage(workspaceId);
    }
}
