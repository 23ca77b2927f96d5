package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.proposaloutline.dto.DetachDocumentRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentResponseDto;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service responsible for auto-linking unlinked outline items to existing documents
 * when they were added or reordered between two linked items.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class OutlineAutoLinkService {

    private final ProposalOutlineItemRepository outlineItemRepository;
    private final OutlineDocumentSyncService outlineDocumentSyncService;
    private final NextgenDocumentRepository nextgenDocumentRepository;

    @Lazy
    @Autowired
    private OutlineAutoLinkService self;

    /**
     * Auto-link newly added or moved items to existing documents when they are
     * placed between two items already linked to the same document.
     *
     * For each candidate item:
     * - look at the nearest PREVIOUS item in the full list that has a nextgen_document_id
     * - look at the nearest NEXT item in the full list that has a nextgen_document_id
     * - if both match the same docId, auto-link the item to that document.
     */
    public void autoLinkItemsToDocuments(Integer outlineId, Set<Integer> newItemIds,
                                          Set<Integer> movedItemIds, Integer workspaceId,
                                          String username) {
        Set<Integer> candidateIds = new HashSet<>();
        if (newItemIds != null) candidateIds.addAll(newItemIds);

        // Load the full ordered list once
        List<ProposalOutlineItem> allItems = outlineItemRepository.findByProposalOutlineId(outlineId, workspaceId);

        // Moved items that already have a document keep their link and are not candidates.
        Set<Integer> unlinkedMovedIds = filterUnlinkedItems(allItems, movedItemIds);
        candidateIds.addAll(unlinkedMovedIds);

        // Nothing was added or moved into an unlinked position, so no document can gain items.
        if (candidateIds.isEmpty()) return;

        // Collect: docId -> list of candidate items to auto-link
        Map<Integer, List<ProposalOutlineItem>> additionsByDocId = detectAutoLinkCandidates(allItems, candidateIds);

        if (additionsByDocId.isEmpty()) return;

        log.info("Auto-linking {} items to {} documents for outlineId={}",
                additionsByDocId.values().stream().mapToInt(List::size).sum(),
                additionsByDocId.size(), outlineId);

        for (Map.Entry<Integer, List<ProposalOutlineItem>> entry : additionsByDocId.entrySet()) {
            applyAutoLinkForDocument(entry.getKey(), entry.getValue(), allItems, workspaceId, username);
        }
    }

    private Set<Integer> filterUnlinkedItems(List<ProposalOutlineItem> allItems, Set<Integer> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) return Set.of();
        return allItems.stream()
                .filter(item -> itemIds.contains(item.getId()) && item.getNextgenDocumentId() == null)
                .map(ProposalOutlineItem::getId)
                .collect(Collectors.toSet());
    }

    Map<Integer, List<ProposalOutlineItem>> detectAutoLinkCandidates(
            List<ProposalOutlineItem> allItems, Set<Integer> candidateIds) {
        // Insertion order keeps the documents in the order their first candidate appears in the
        // outline.
        Map<Integer, List<ProposalOutlineItem>> additionsByDocId = new LinkedHashMap<>();
        // List position, not orderIndex, decides the neighbours, so allItems must come back in
        // outline order.
        for (int idx = 0; idx < allItems.size(); idx++) {
            ProposalOutlineItem item = allItems.get(idx);
            // Candidates that already carry a document keep it and are never relinked.
            if (!candidateIds.contains(item.getId()) || item.getNextgenDocumentId() != null) continue;
            Integer docId = findSharedDocumentId(allItems, idx, candidateIds);
            if (docId != null) {
                additionsByDocId.computeIfAbsent(docId, k -> new ArrayList<>()).add(item);
            }
        }
        return additionsByDocId;
    }

    /** Returns the nextgenDocumentId shared by the nearest linked item on each side, or null. */
    private Integer findSharedDocumentId(List<ProposalOutlineItem> allItems, int idx, Set<Integer> skipIds) {
        ProposalOutlineItem prevLinked = scanForLinkedItem(allItems, idx, -1, skipIds);
        if (prevLinked == null) return null;
        ProposalOutlineItem nextLinked = scanForLinkedItem(allItems, idx, 1, skipIds);
        if (nextLinked == null) return null;
        // Both sides were returned only because their document id is non-null, so equals is safe
        // here.
        if (!prevLinked.getNextgenDocumentId().equals(nextLinked.getNextgenDocumentId())) return null;
        return prevLinked.getNextgenDocumentId();
    }

    /**
     * Scans from fromIndex in the given direction (-1 or 1), returning the first item with a
     * non-null nextgenDocumentId, or null if an unlinked item not in skipIds is encountered
     * or the list boundary is reached.
     */
    ProposalOutlineItem scanForLinkedItem(List<ProposalOutlineItem> allItems, int fromIndex, int direction,
                                          Set<Integer> skipIds) {
        // Other candidates are stepped over, so a run of several new items between two linked
        // items all resolve together. For [A(doc 7), N1, N2, B(doc 7)] with N1 and N2 as
        // candidates, both get doc 7. An unlinked item that is not a candidate ends the scan with
        // null, so [A(7), N1, X, B(7)] links nothing.
        for (int i = fromIndex + direction; i >= 0 && i < allItems.size(); i += direction) {
            ProposalOutlineItem candidate = allItems.get(i);
            if (candidate.getNextgenDocumentId() != null) return candidate;
            if (!skipIds.contains(candidate.getId())) return null;
        }
        return null;
    }

    private void applyAutoLinkForDocument(Integer docId, List<ProposalOutlineItem> newItems,
                                           List<ProposalOutlineItem> allItems,
                                           Integer workspaceId, String username) {
        Set<Integer> newItemIdSet = newItems.stream().map(ProposalOutlineItem::getId).collect(Collectors.toSet());

        // Unboxes orderIndex, so every item in the group needs a non-null orderIndex.
        List<ProposalOutlineItem> allGroupItems = allItems.stream()
                .filter(i -> docId.equals(i.getNextgenDocumentId()) || newItemIdSet.contains(i.getId()))
                .sorted(Comparator.comparingInt(ProposalOutlineItem::getOrderIndex))
                .toList();

        // The new items sit between linked items of this document, taking their level from its
        // first linked item. The fallback of 1 applies only when no item carries the document.
        int baseLevel = allGroupItems.stream()
                .filter(i -> docId.equals(i.getNextgenDocumentId()))
                .findFirst()
                .map(ProposalOutlineItem::getLevel)
                .orElse(1);

        // The document is updated before the rows are linked. If applyAdditions throws, the items
        // stay unlinked.
        outlineDocumentSyncService.applyAdditions(docId, newItems, allGroupItems, baseLevel, username);

        List<Integer> itemIds = newItems.stream().map(ProposalOutlineItem::getId).toList();
        outlineItemRepository.batchLinkDocument(itemIds, docId, workspaceId);
    }

    /**
     * Detaches a document from all its linked outline items in a single transaction.
     *
     * Items explicitly listed in outlineItemIdsToKeep are unlinked. All other items linked to
     * the document are deleted from the outline. If deleteDocument is true the document is also
     * removed in the same transaction; otherwise it may be renamed.
     */
    @Transactional
    public DetachDocumentResponseDto detachDocument(OutlineOwnerType ownerType, Integer ownerId,
                                                     Integer itemId, Integer workspaceId,
                                                     DetachDocumentRequestDto request, String username) {
        log.info("Detaching document from outline items: ownerType={}, ownerId={}, itemId={}, workspaceId={}",
                ownerType, ownerId, itemId, workspaceId);

        ProposalOutlineItem item = outlineItemRepository.findById(itemId, workspaceId)
                .orElseThrow(() -> new IllegalArgumentException("Outline item not found: itemId=" + itemId));

        Integer docId = item.getNextgenDocumentId();
        if (docId == null) {
            throw new IllegalArgumentException("Outline item is not linked to any document: itemId=" + itemId);
        }

        List<ProposalOutlineItem> linkedItems = outlineItemRepository.findByNextgenDocumentId(docId, workspaceId);
        // Lists every item that was linked, both kept and deleted.
        List<Integer> detachedItemIds = linkedItems.stream().map(ProposalOutlineItem::getId).toList();

        Set<Integer> requestedKeepIds = requestedKeepIds(request);
        // Keep ids are cut down to items linked to this document. Ids of other items in the
        // request are ignored.
        List<Integer> keepIds = detachedItemIds.stream().filter(requestedKeepIds::contains).toList();

        // Must run before the delete below, so the kept items no longer match docId and survive
        // it.
        if (!keepIds.isEmpty()) {
            outlineItemRepository.batchUnlinkByIds(keepIds, workspaceId);
        }

        // Deletes every item still linked to the document. With no keep list, every linked item is
        // removed.
        outlineItemRepository.batchDeleteByDocumentId(docId, workspaceId);

        boolean shouldDelete = request != null && request.isDeleteDocument();
        // The document's record of outline items is cleared only when the document survives and a
        // username is present.
        if (!shouldDelete && username != null) {
            outlineDocumentSyncService.removeOutlineItemIds(docId, username);
        }

        boolean documentDeleted = false;
        String newDocumentName = null;
        if (request != null && request.isDeleteDocument()) {
            // The owner type picks which document table the delete targets.
            if (ownerType == OutlineOwnerType.MISC_ANALYSIS) {
                nextgenDocumentRepository.deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(docId, workspaceId);
            } else {
                nextgenDocumentRepository.deleteProposalNextgenDocumentByIdAndWorkspaceId(docId, workspaceId);
            }
            documentDeleted = true;
            log.info("Deleted document {} after detaching from outline items", docId);
        } else if (request != null && request.getNewDocumentName() != null && !request.getNewDocumentName().trim().isEmpty()) {
            String trimmedName = request.getNewDocumentName().trim();
            nextgenDocumentRepository.updateName(docId, trimmedName);
            newDocumentName = trimmedName;
            log.info("Renamed document {} to '{}' after detaching from outline items", docId, trimmedName);
        }

        log.info("Successfully detached document {} from {} outline items", docId, detachedItemIds.size());

        return DetachDocumentResponseDto.builder()
                .documentId(docId)
                .detachedItemIds(detachedItemIds)
                .documentDeleted(documentDeleted)
                .newDocumentName(newDocumentName)
                .build();
    }

    private static Set<Integer> requestedKeepIds(DetachDocumentRequestDto request) {
        // A null request or keep list means nothing is kept.
        if (request == null || request.getOutlineItemIdsToKeep() == null) return Set.of();
        return new HashSet<>(request.getOutlineItemIdsToKeep());
    }

    /**
     * Detects which existing items were moved (orderIndex changed) in the flat outline DTO.
     * Returns IDs of items whose orderIndex has changed compared to the current DB state.
     */
    public Set<Integer> detectMovedItemIds(FlatOutlineStructureDto newOutline,
                                            Map<Integer, ProposalOutlineItem> existingItemsById) {
        if (newOutline == null || newOutline.getSections() == null) return Set.of();

        Set<Integer> movedIds = new HashSet<>();
        for (FlatOutlineSectionDto section : newOutline.getSections()) {
            // Sections without an id are new items, not moves.
            if (section.getId() == null) continue;
            ProposalOutlineItem existing = existingItemsById.get(section.getId());
            // Only a changed orderIndex counts, so a section going from 3 in the database to 5
            // here is moved. Ids absent from existingItemsById are skipped, and Objects.equals
            // tolerates a null orderIndex on either side.
            if (existing != null && !Objects.equals(existing.getOrderIndex(), section.getOrderIndex())) {
                movedIds.add(section.getId());
            }
        }
        return movedIds;
    }
}
