/*
 * Supplies the documents of an opportunity owner by passing both lookups directly to the term
 * repository. It does no filtering, checking or reshaping of its own. The owner id is used as the
 * opportunity id, and the workspace id and requested document ids are forwarded unchanged.
 */
package com.calvitra.technicalalignment.owner;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentTermRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class OpportunityDocumentSource implements TaDocumentSource {

    private final TechnicalAlignmentTermRepository termRepository;

    @Override
    public TaOwnerType supportedType() {
        return TaOwnerType.OPPORTUNITY;
    }

    @Override
    public List<TaOpportunityDto> findDocuments(Integer ownerId, Integer workspaceId) {
        return termRepository.findOpportunityById(ownerId, workspaceId);
    }

    @Override
    public List<TaOpportunityDto> findDocumentsByIds(Integer ownerId, Integer workspaceId, Integer[] documentIds) {
        return termRepository.findOpportunityByIdWithDocuments(ownerId, workspaceId, documentIds);
    }
}
