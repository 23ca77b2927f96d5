/*
 * Turns a scope of file hashes into nextgen document ids and runs the paragraph query under the
 * rewritten scope. Each returned row is mapped to a RAG chunk whose metadata carries the row's
 * document id and position fields.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.dto.ParagraphQuery;
import com.calvitra.visi.dto.RetrievalScope;
import com.calvitra.visi.repository.ParagraphQueryRepository;
import com.calvitra.visi.repository.ParagraphQueryRepository.ParagraphRow;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Structured retrieval: runs a paragraph query over the nextgen documents of the scope's file
 * hashes in its workspace and returns the paragraphs as chunks. An invalid query or a failed (or
 * timed out) read gives no chunks, so the caller falls back to the similarity search.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ParagraphQueryTool {

    private final ParagraphQueryRepository paragraphQueryRepository;
    private final VisiDocumentRepository visiDocumentRepository;

    public List<RagDocumentChunk> execute(final ParagraphQuery query, final RetrievalScope scope) {
        // The ids are turned into strings because RetrievalScope holds document ids as strings;
        // the original workspace id is kept.
        final List<String> documentIds = visiDocumentRepository
                .findNextgenDocumentIdsByHashes(scope.documentIds(), scope.workspaceId()).stream()
                .map(String::valueOf).toList();
        // The try covers the paragraph read and mapping; IllegalArgumentException, the kind
        // ParagraphQuery.validate throws, is caught alongside Spring data-access errors.
        try {
            return paragraphQueryRepository.findParagraphs(query, new RetrievalScope(scope.workspaceId(), documentIds))
                    .stream().map(ParagraphQueryTool::toChunk).toList();
        } catch (IllegalArgumentException | DataAccessException e) {
            log.warn("Paragraph query failed: {}", e.getMessage());
            return List.of();
        }
    }

    private static RagDocumentChunk toChunk(final ParagraphRow row) {
        final Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("nextgenDocumentId", row.documentId());
        metadata.put("index", row.index());
        metadata.put("pageNumber", row.pageNumber());
        metadata.put("heading", row.heading());
        metadata.put("sectionNumber", row.sectionNumber());
        // Null fields are removed, so the metadata holds only present values, in the insertion
        // order the LinkedHashMap keeps.
        metadata.values().removeIf(v -> v == null);
        // Chunk ids are prefixed, so paragraph 42 becomes "paragraph-42".
        return new RagDocumentChunk("paragraph-" + row.paragraphId(), row.text(), metadata);
    }
}
