/*
 * Supplies the documents of a misc-analysis owner. It looks up the document ids linked to the
 * analysis in the workspace, keeps only the requested ids that are among them, and resolves those
 * to id and name rows. The rows are wrapped in a single TaOpportunityDto that carries the owner
 * id. findDocuments passes the full linked id list into findDocumentsByIds, so both paths share
 * the same filtering, lookup and wrapping.
 */
package com.calvitra.technicalalignment.owner;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentDocumentRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MiscAnalysisDocumentSource implements TaDocumentSource {

    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final TechnicalAlignmentDocumentRepository documentRepository;

    @Override
    public TaOwnerType supportedType() {
        return TaOwnerType.MISC_ANALYSIS;
    }

    @Override
    public List<TaOpportunityDto> findDocuments(Integer ownerId, Integer workspaceId) {
        List<Integer> documentIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(workspaceId, ownerId);
        if (documentIds.isEmpty()) {
            log.debug("No documents found for misc analysis {} in workspace {}", ownerId, workspaceId);
            return Collections.emptyList();
        }
        // Because the whole linked list is passed in, the retainAll step in findDocumentsByIds
        // keeps every id. On this path the linked-ids query runs twice.
        return findDocumentsByIds(ownerId, workspaceId, documentIds.toArray(new Integer[0]));
    }

    @Override
    public List<TaOpportunityDto> findDocumentsByIds(Integer ownerId, Integer workspaceId, Integer[] documentIds) {
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // throws UnsupportedOperationException when retainAll tries to remove an element.
        List<Integer> analysisDocumentIds = new ArrayList<>(Arrays.asList(documentIds));
        // Drops requested ids that are not linked to this analysis in this workspace. For example,
        // requested [4, 7, 9] against linked [7, 9, 12] leaves [7, 9]. Duplicate requested ids
        // that are linked are all kept.
        analysisDocumentIds.retainAll(miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(workspaceId, ownerId));
        List<TaOpportunityDocumentDto> documents = documentRepository.findDocumentsByIds(analysisDocumentIds);
        // Also empty when no requested id survives the filter, since the repository returns an
        // empty list for empty input without querying.
        if (documents.isEmpty()) {
            log.warn("No documents found for misc analysis {} with IDs {}", ownerId, Arrays.toString(documentIds));
            return Collections.emptyList();
        }
        // Wrap documents in a TaOpportunityDto where opportunityId = miscAnalysisId
        // The "opportunityId" field here carries the owner id
        TaOpportunityDto dto = new TaOpportunityDto();
        dto.setOpportunityId(ownerId);
        // The rows are copied into a new ArrayList, so the DTO holds its own list instead of the
        // repository's result.
        dto.setDocuments(new java.util.ArrayList<>(documents));
        return List.of(dto);
    }
}
