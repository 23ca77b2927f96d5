/*
 * Lists the completed, non-deleted Word and PDF documents queued for an entity in a workspace,
 * plus the hash-based lookups used to match file hashes against that workspace. The public finder
 * dispatches on entity type: a proposal gets its own documents unioned with those of the
 * opportunity it belongs to, and any other type gets a single filtered query. Both paths start
 * from baseQuery's column list, and toDto maps either result shape by field.
 */
package com.calvitra.visi.repository;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.visi.dto.VisiDocumentDto;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record4;
import org.jooq.SelectConditionStep;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class VisiDocumentRepository {

    /**
     * Matched exactly against NEXTGEN_DOCUMENT.FILE_TYPE, so a row whose type string differs in
     * case or wording is left out of every document listing.
     */
    private static final Set<String> SUPPORTED_FILE_TYPES = Set.of("Word", "PDF");
    private final DSLContext dslContext;

    public List<VisiDocumentDto> findDocumentsByEntityAndWorkspace(
            DocumentEntityType entityType,
            Integer entityId,
            Integer workspaceId
    ) {
        // Only proposals take the union path; every other entity type is matched on its own entity
        // id alone.
        if (entityType == DocumentEntityType.PROPOSAL) {
            return findDocumentsForProposal(entityId, workspaceId);
        }
        return findDocumentsForEntity(entityType, entityId, workspaceId);
    }

    private List<VisiDocumentDto> findDocumentsForEntity(
            DocumentEntityType entityType,
            Integer entityId,
            Integer workspaceId
    ) {
        return baseQuery()
                .and(DOCUMENT_QUEUE.ENTITY_TYPE.eq(entityType))
                .and(DOCUMENT_QUEUE.ENTITY_ID.eq(entityId))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .and(NEXTGEN_DOCUMENT.FILE_TYPE.in(SUPPORTED_FILE_TYPES))
                .orderBy(NEXTGEN_DOCUMENT.NAME.asc())
                .fetch(this::toDto);
    }

    private List<VisiDocumentDto> findDocumentsForProposal(Integer proposalId, Integer workspaceId) {
        // Not ordered here, because the ordering is applied once to the union below.
        var proposalDocs = baseQuery()
                .and(DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.PROPOSAL))
                .and(DOCUMENT_QUEUE.ENTITY_ID.eq(proposalId))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .and(NEXTGEN_DOCUMENT.FILE_TYPE.in(SUPPORTED_FILE_TYPES));

        // The select list must keep baseQuery's four columns in the same order and types, or the
        // union cannot combine the two queries. Opportunity documents are reached through
        // PROPOSAL.OPPORTUNITY_ID, and requiring PROPOSAL.WORKSPACE_ID as well keeps a proposal id
        // from another workspace from pulling in documents.
        var opportunityDocs = dslContext
                .selectDistinct(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        DOCUMENT_QUEUE.HASH,
                        NEXTGEN_DOCUMENT.FILE_TYPE
                )
                .from(DOCUMENT_QUEUE)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID))
                .join(PROPOSAL).on(PROPOSAL.OPPORTUNITY_ID.eq(DOCUMENT_QUEUE.ENTITY_ID))
                .where(DOCUMENT_QUEUE.ENTITY_TYPE.eq(DocumentEntityType.OPPORTUNITY))
                .and(PROPOSAL.ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .and(DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.COMPLETED.name()))
                .and(NEXTGEN_DOCUMENT.FILE_TYPE.in(SUPPORTED_FILE_TYPES));

        // UNION drops rows that are equal in all four columns, so a document queued under both the
        // proposal and its opportunity with the same hash is returned once, then sorted by name.
        return proposalDocs
                .union(opportunityDocs)
                .orderBy(NEXTGEN_DOCUMENT.NAME.asc())
                .fetch(this::toDto);
    }

    /**
     * Distinct over id, name, hash and file type, joined from queue row to document. The status is
     * compared against the enum's name string because the column holds text; only COMPLETED rows
     * are seen by callers.
     */
    private SelectConditionStep<Record4<Integer, String, String, String>> baseQuery() {
        return dslContext
                .selectDistinct(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        DOCUMENT_QUEUE.HASH,
                        NEXTGEN_DOCUMENT.FILE_TYPE
                )
                .from(DOCUMENT_QUEUE)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID))
                .where(DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.COMPLETED.name()));
    }

    /**
     * Returns which of the given hashes have a live queue row in the workspace, with no status
     * check. A null or empty input returns early, which also avoids building an empty IN list.
     */
    public List<String> filterHashesInWorkspace(List<String> hashes, Integer workspaceId) {
        if (hashes == null || hashes.isEmpty()) {
            return List.of();
        }
        // Distinct is applied to the stored values before trimming, so the returned strings have
        // surrounding whitespace removed.
        return dslContext
                .selectDistinct(DOCUMENT_QUEUE.HASH)
                .from(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.HASH.in(hashes))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .fetch(DOCUMENT_QUEUE.HASH)
                .stream()
                .map(String::trim)
                .toList();
    }

    /** The nextgen documents queued in the workspace under these file hashes. */
    public List<Integer> findNextgenDocumentIdsByHashes(List<String> hashes, Integer workspaceId) {
        // Same early return as above for null or empty input; processing status is not checked
        // here either.
        if (hashes == null || hashes.isEmpty()) {
            return List.of();
        }
        return dslContext
                .selectDistinct(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID)
                .from(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.HASH.in(hashes))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .and(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.isNotNull())
                .fetch(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID);
    }

    /**
     * Reads values by field rather than by position, so it serves both the single query and the
     * union result.
     */
    private VisiDocumentDto toDto(org.jooq.Record record) {
        return VisiDocumentDto.builder()
                .id(record.get(NEXTGEN_DOCUMENT.ID))
                .name(record.get(NEXTGEN_DOCUMENT.NAME))
                .hash(record.get(DOCUMENT_QUEUE.HASH))
                .fileType(record.get(NEXTGEN_DOCUMENT.FILE_TYPE))
                .build();
    }
}
