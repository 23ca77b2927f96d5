package com.calvitra.technicalalignment.owner;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;

import java.util.List;

/**
 * Strategy interface to discriminate where and how we retrieve
 * documents for a given "Technical Alignment" owner type.
 *
 * This allows the same analysis pipeline to work with different entities
 * (Opportunities, Misc Analyses, etc.) while keeping owner-specific
 * queries and data shaping in isolated implementations.
 */
public interface TaDocumentSource {

    /**
     * @return the owner type this source is responsible for
     */
    TaOwnerType supportedType();

    /**
     * Finds all documents related to an owner within a workspace.
     *
     * @param ownerId     internal owner identifier (e.g., opportunityId, miscAnalysisId)
     * @param workspaceId workspace identifier
     * @return list of documents in DTO format, empty if none found
     */
    List<TaOpportunityDto> findDocuments(Integer ownerId, Integer workspaceId);

    /**
     * Finds specific documents by their IDs for a given owner.
     *
     * @param ownerId     internal owner identifier (e.g., opportunityId, miscAnalysisId)
     * @param workspaceId workspace identifier
     * @param documentIds array of document IDs to retrieve
     * @return list of documents in DTO format, empty if none found
     */
    List<TaOpportunityDto> findDocumentsByIds(Integer ownerId, Integer workspaceId, Integer[] documentIds);
}
