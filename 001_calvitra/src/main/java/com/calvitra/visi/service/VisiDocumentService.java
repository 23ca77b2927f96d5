/*
 * Answers two workspace-scoped questions for VISI: which documents belong to an entity, and how
 * far the RAG service has indexed a set of document hashes. Both read the current workspace from
 * ContextManagerService, so a context must be set. Status lookups first narrow the hashes through
 * the repository and only then ask CollectionFreshnessService, so the RAG service is never asked
 * about another workspace's hashes.
 */
package com.calvitra.visi.service;

import com.calvitra.collection.service.CollectionFreshnessService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.visi.dto.VisiDocumentDto;
import com.calvitra.visi.exception.VisiException;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The documents VISI can chat about, and whether the RAG service has indexed them. */
@Service
@RequiredArgsConstructor
public class VisiDocumentService {

    private final VisiDocumentRepository visiDocumentRepository;
    private final ContextManagerService contextManagerService;
    private final CollectionFreshnessService collectionFreshnessService;

    /** The completed Word and PDF documents of the entity (OPPORTUNITY, CONTRACT, PROPOSAL, MISC_ANALYSIS) in the workspace. */
    public List<VisiDocumentDto> getDocuments(final String entityType, final Integer entityId) {
        final DocumentEntityType type;
        try {
            // The name must match an enum constant exactly, including case. Only
            // IllegalArgumentException is mapped to VisiException; a null name makes valueOf throw
            // NullPointerException.
            type = DocumentEntityType.valueOf(entityType);
        } catch (IllegalArgumentException e) {
            throw new VisiException("Unknown entity type " + entityType);
        }
        return visiDocumentRepository.findDocumentsByEntityAndWorkspace(type, entityId,
                contextManagerService.getContext().getWorkspaceId());
    }

    /**
     * The RAG service's index status of each hash visible in the workspace, in the order asked;
     * hashes of other workspaces are left out.
     */
    public Map<String, String> getDocumentStatus(final List<String> hashes) {
        final List<String> visible = visiDocumentRepository.filterHashesInWorkspace(hashes,
                contextManagerService.getContext().getWorkspaceId());
        final Map<String, String> result = new LinkedHashMap<>();
        // When no hash is visible, the RAG service is not called at all.
        if (visible.isEmpty()) {
            return result;
        }
        final Map<String, String> statuses;
        try {
            statuses = collectionFreshnessService.fetchIndexStatus(visible);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the index status from the RAG service: " + e.getMessage(), e);
        }
        // Example: asked ["a", " b", "c"] with visible [a, b] and statuses {a: s}, the result is
        // {a: s, b: NOT_FOUND} in that order. A repeated hash keeps the position where it first
        // appeared.
        hashes.stream().map(String::trim).filter(visible::contains)
                .forEach(hash -> result.put(hash, statuses.getOrDefault(hash, "NOT_FOUND")));
        return result;
    }
}
