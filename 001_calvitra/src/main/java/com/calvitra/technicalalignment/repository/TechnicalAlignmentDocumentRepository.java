/*
 * Resolves documents for technical alignment through jOOQ. It reads the document ids linked to an
 * analysis and turns document ids into id and name pairs from the document table.
 * getDocumentsFromAnalysis chains the two steps, first fetching the linked ids and then looking
 * those ids up. findDocumentsByIds does the same lookup for a caller-supplied list and returns
 * TaOpportunityDocumentDto objects instead of DocumentInfoDto.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.TaAnalysisDocuments.TA_ANALYSIS_DOCUMENTS;

import com.calvitra.technicalalignment.dto.DocumentInfoDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class TechnicalAlignmentDocumentRepository {

    private final DSLContext dslContext;

    public List<Integer> getDocumentIdsFromAnalysis(Integer analysisId) {
        // Returns one id per link row, with no ORDER BY. An analysis with no links gives an empty
        // list rather than null.
        return dslContext.select(TA_ANALYSIS_DOCUMENTS.NEXTGEN_DOCUMENT_ID)
                .from(TA_ANALYSIS_DOCUMENTS)
                .where(TA_ANALYSIS_DOCUMENTS.TA_ANALYSIS_ID.eq(analysisId))
                .fetchInto(Integer.class);
    }

    public List<DocumentInfoDto> getDocumentsFromAnalysis(Integer analysisId) {
        List<Integer> documentIds = getDocumentIdsFromAnalysis(analysisId);

        // Returns early so that no IN query is built from an empty id list. The List.of() result
        // is immutable.
        if (documentIds.isEmpty()) {
            return List.of();
        }

        // Ids with no matching document row are left out, so the result can be shorter than the id
        // list. A document id linked more than once still yields a single row, because IN matches
        // each row once. Row order does not follow the id order.
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.in(documentIds))
                .fetch(record -> DocumentInfoDto.builder()
                        .id(record.get(NEXTGEN_DOCUMENT.ID))
                        .name(record.get(NEXTGEN_DOCUMENT.NAME))
                        .build());
    }

    /**
     * Finds documents by their IDs.
     *
     * @param documentIds list of document IDs to retrieve
     * @return list of documents in TaOpportunityDocumentDto format, empty if the list is null or empty
     */
    public List<TaOpportunityDocumentDto> findDocumentsByIds(List<Integer> documentIds) {
        // Null is treated the same as empty, so callers that hold no ids get an immutable empty
        // list without a database round trip.
        if (documentIds == null || documentIds.isEmpty()) {
            return List.of();
        }

        // Missing ids are skipped without error, and duplicates in the input produce one DTO per
        // matching row.
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.in(documentIds))
                .fetch(record -> {
                    TaOpportunityDocumentDto doc = new TaOpportunityDocumentDto();
                    doc.setDocumentId(record.get(NEXTGEN_DOCUMENT.ID));
                    doc.setDocumentName(record.get(NEXTGEN_DOCUMENT.NAME));
                    return doc;
                });
    }
}
