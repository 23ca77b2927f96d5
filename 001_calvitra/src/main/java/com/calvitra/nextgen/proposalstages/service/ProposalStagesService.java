/*
 * Reads and rewrites the ordered list of proposal stages for a workspace, and locks or unlocks
 * them. updateProposalStages compares the submitted list with a snapshot of stored stages. Entries
 * without an id are inserted, entries with an id are updated, and stored ids left out are deleted,
 * with those stages' proposals moved first. It runs deletions, then updates, then insertions, and
 * then rereads the stages to build the response. Lock changes use canUpdateLock from
 * SettingsService to decide whether each stage is written.
 */
package com.calvitra.nextgen.proposalstages.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.LockingException;
import com.calvitra.nextgen.exception.ProposalStagesException;
import com.calvitra.nextgen.proposalstages.dto.ProposalStage;
import com.calvitra.nextgen.proposalstages.dto.ProposalStagesResponse;
import com.calvitra.nextgen.proposalstages.repository.ProposalStagesRepository;
import com.calvitra.settings.service.SettingsService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ProposalStagesService extends SettingsService {

    private final ProposalStagesRepository proposalStagesRepository;

    public ProposalStagesService(ProposalStagesRepository proposalStagesRepository,
            ContextManagerService contextManagerService) {
        super(contextManagerService);
        this.proposalStagesRepository = proposalStagesRepository;

    }

    /**
     * The response takes its lock state and updatedBy from the first stage the repository returns.
     */
    public ProposalStagesResponse getProposalStages(int workspaceId) {
        List<ProposalStage> stages = proposalStagesRepository.getProposalStages(workspaceId);
        return buildProposalStagesResponse(stages);
    }

    @Transactional
    public ProposalStagesResponse updateProposalStages(int workspaceId, String username,
            List<ProposalStage> submittedStages) throws ProposalStagesException {

        // The snapshot is taken once, before any writes, so every later comparison and check uses
        // the state from before this call.
        Map<Integer, ProposalStage> existingStagesById = fetchExistingStagesById(workspaceId);

        List<ProposalStage> toInsert = extractNewItems(submittedStages);
        List<ProposalStage> toUpdate = extractExistingItems(submittedStages);
        // Only ids present in the submission count as kept, so leaving out an id is how a caller
        // asks for a deletion.
        List<Integer> toDeleteIds = computeIdsToDelete(existingStagesById.keySet(), toUpdate);

        // Submitted ids that are not stored are not counted here. With 3 stored, 2 left out and 1
        // new, the result is 2 and the call goes on. With 2 stored, both left out and none new,
        // the result is 0 and it throws before any write.
        int remainingCount = existingStagesById.size() - toDeleteIds.size() + toInsert.size();
        if (remainingCount < 1) {
            throw new ProposalStagesException("Cannot delete all stages. At least one stage must remain.");
        }

        handleDeletions(workspaceId, toDeleteIds);

        performUpdates(workspaceId, username, toUpdate, existingStagesById);

        performInsertions(workspaceId, username, toInsert);

        List<ProposalStage> stages = proposalStagesRepository.getProposalStages(workspaceId);
        return buildProposalStagesResponse(stages);
    }

    /**
     * A null id applies the lock change to every stage of the workspace. Otherwise only the stage
     * found by id and workspace is changed.
     */
    public void updateLock(int workspaceId, String username, Integer id, boolean lock) throws LockingException, ProposalStagesException {

        if (id == null) {
            List<ProposalStage> stages = proposalStagesRepository.getProposalStages(workspaceId);
            for (ProposalStage stage : stages) {
                updateLockForItem(stage, workspaceId, username, stage.getId(), lock);
            }
        } else {
            ProposalStage stage = proposalStagesRepository.getOneProposalStage(id, workspaceId);
            updateLockForItem(stage, workspaceId, username, id, lock);
        }
    }

    /**
     * With no stages, the lock state and updatedBy stay unset in the response.
     */
    private ProposalStagesResponse buildProposalStagesResponse(List<ProposalStage> stages) {
        ProposalStagesResponse response = new ProposalStagesResponse();
        response.setProposalStages(stages);

        if (stages.isEmpty()) {
            return response;
        }

        ProposalStage first = stages.get(0);
        response.setLocked(first.getLocked());
        response.setUpdatedBy(first.getUpdatedBy());
        return response;
    }

    /**
     * Stored rows with a null id are dropped. Collectors.toMap throws IllegalStateException if two
     * rows share an id.
     */
    private Map<Integer, ProposalStage> fetchExistingStagesById(int workspaceId) {
        return proposalStagesRepository.getProposalStages(workspaceId).stream()
                .filter(stage -> stage.getId() != null)
                .collect(Collectors.toMap(ProposalStage::getId, stage -> stage));
    }

    private List<ProposalStage> extractNewItems(List<ProposalStage> submittedStages) {
        return submittedStages.stream()
                .filter(stage -> stage.getId() == null)
                .toList();
    }

    private List<ProposalStage> extractExistingItems(List<ProposalStage> submittedStages) {
        return submittedStages.stream()
                .filter(stage -> stage.getId() != null)
                .toList();
    }

    /**
     * Builds a set of the submitted ids so that each stored id is checked against it once.
     */
    private List<Integer> computeIdsToDelete(Set<Integer> existingIds, List<ProposalStage> toUpdate) {
        Set<Integer> submittedIds = toUpdate.stream()
                .map(ProposalStage::getId)
                .collect(Collectors.toSet());

        return existingIds.stream()
                .filter(id -> !submittedIds.contains(id))
                .toList();
    }

    private void handleDeletions(int workspaceId, List<Integer> toDeleteIds) throws ProposalStagesException {
        if (toDeleteIds == null || toDeleteIds.isEmpty()) {
            return;
        }

        // A stage that still holds proposals is not deleted until they are moved. The adjacent
        // lookup is tried with true and then with false, and the call throws only if both find
        // nothing.
        for (Integer id : toDeleteIds) {
            int proposalCount = proposalStagesRepository.getProposalCountForStage(id);
            if (proposalCount > 0) {
                Optional<Integer> targetColumnId = proposalStagesRepository.getAdjacentStageId(id, workspaceId, true);
                if (targetColumnId.isEmpty()) {
                    targetColumnId = proposalStagesRepository.getAdjacentStageId(id, workspaceId, false);
                }
                if (targetColumnId.isEmpty()) {
                    throw new ProposalStagesException("Cannot delete stage: no adjacent stage to move proposals to");
                }

                log.info("Moving {} proposals from stage {} to stage {}", proposalCount, id, targetColumnId.get());
                proposalStagesRepository.moveProposalsToColumn(id, targetColumnId.get());
            }

            // Stages with no proposals skip the move and are deleted straight away.
            proposalStagesRepository.deleteProposalStage(id);
        }
    }

    private void performUpdates(int workspaceId, String username, List<ProposalStage> toUpdate,
            Map<Integer, ProposalStage> existingStagesById) throws ProposalStagesException {

        if (toUpdate == null || toUpdate.isEmpty()) {
            return;
        }

        // This runs after handleDeletions, but it checks against the earlier snapshot. A submitted
        // id from another workspace makes the call throw here.
        validateAllExistForWorkspace(workspaceId, toUpdate, existingStagesById);

        // A stage can be in both lists. A name or color edit is written without its position, and
        // a position change is handled separately below.
        List<ProposalStage> itemsWithNonPositionChanges = filterNonPositionChangedItems(toUpdate, existingStagesById);
        List<ProposalStage> itemsWithPositionChanges = filterPositionChangedItems(toUpdate, existingStagesById);

        for (ProposalStage stage : itemsWithNonPositionChanges) {
            proposalStagesRepository.updateProposalStageWithoutPosition(stage, username);
        }

        // If no board is found, position changes are skipped without an error, unlike insertions,
        // which throw.
        if (!itemsWithPositionChanges.isEmpty()) {
            Optional<Integer> boardId = proposalStagesRepository.getBoardIdByWorkspace(workspaceId);

            if (boardId.isPresent()) {
                // Temporary positions are set for the whole board before any new position is
                // written. After that, every submitted existing stage gets its position rewritten,
                // not only the ones whose position changed.
                proposalStagesRepository.setTemporaryPositions(boardId.get());

                for (ProposalStage stage : toUpdate) {
                    proposalStagesRepository.updateStagePosition(stage.getId(), stage.getPosition(), username);
                }
            }
        }
    }

    /**
     * existingStagesById.get cannot return null here, because validateAllExistForWorkspace has
     * already run on these items.
     */
    private List<ProposalStage> filterNonPositionChangedItems(List<ProposalStage> items,
            Map<Integer, ProposalStage> existingStagesById) {

        return items.stream()
                .filter(item -> hasNonPositionChanges(item, existingStagesById.get(item.getId())))
                .toList();
    }

    private List<ProposalStage> filterPositionChangedItems(List<ProposalStage> items,
            Map<Integer, ProposalStage> existingStagesById) {

        return items.stream()
                .filter(item -> hasPositionChanges(item, existingStagesById.get(item.getId())))
                .toList();
    }

    /**
     * Only name and color are compared. Other fields on the submitted stage do not count as a
     * change.
     */
    private boolean hasNonPositionChanges(ProposalStage updated, ProposalStage existing) {
        if (!safeEquals(updated.getName(), existing.getName())) {
            return true;
        }
        if (!safeEquals(updated.getColor(), existing.getColor())) {
            return true;
        }
        return false;
    }

    private boolean hasPositionChanges(ProposalStage updated, ProposalStage existing) {
        return !safeEquals(updated.getPosition(), existing.getPosition());
    }

    private void validateAllExistForWorkspace(int workspaceId, List<ProposalStage> items,
            Map<Integer, ProposalStage> existingStagesById) throws ProposalStagesException {
        for (ProposalStage item : items) {
            if (!existingStagesById.containsKey(item.getId())) {
                throw new ProposalStagesException("Proposal stage id " + item.getId() + " does not belong to workspace " + workspaceId);
            }
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a single null differs from any value.
     */
    private boolean safeEquals(Object a, Object b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        return a.equals(b);
    }

    /**
     * A workspace without a board throws even when only one new stage is submitted. Each new stage
     * is then inserted into that board.
     */
    private void performInsertions(int workspaceId, String username, List<ProposalStage> newItems)
            throws ProposalStagesException {

        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        Optional<Integer> boardId = proposalStagesRepository.getBoardIdByWorkspace(workspaceId);
        if (boardId.isEmpty()) {
            throw new ProposalStagesException("No kanban board found for workspace " + workspaceId);
        }

        for (ProposalStage stage : newItems) {
            proposalStagesRepository.insertProposalStage(boardId.get(), stage, username);
        }
    }

    private void updateLockForItem(ProposalStage stage, int workspaceId, String username, Integer id, boolean lock)
            throws LockingException, ProposalStagesException {
        // A null lock flag is treated as unlocked. The stored updatedBy is passed so that
        // canUpdateLock can decide whether this call may change the lock.
        boolean locked = stage.getLocked() != null && stage.getLocked();
        if (canUpdateLock(locked, lock, stage.getUpdatedBy())) {
            proposalStagesRepository.updateLockForStage(workspaceId, id, lock, username);
        }
    }
}
