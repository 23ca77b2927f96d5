/*
 * Groups heading edits by document id and reuses SyncHeadingsRequestDto.HeadingEntry for each
 * retitled or re-levelled heading, so both requests share one heading shape.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outline edits to carry into linked writing documents: per document, the headings (by outline
 * item id) to retitle or re-level, and the outline item ids whose headings were removed from the
 * outline.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutlineDocumentSyncDto {

    private List<DocumentChanges> documents;

    /**
     * One document's entry; headings and removedOutlineItemIds are separate lists, and either may
     * be null when omitted.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DocumentChanges {
        private Integer documentId;
        private List<SyncHeadingsRequestDto.HeadingEntry> headings;
        private List<Integer> removedOutlineItemIds;
    }
}
