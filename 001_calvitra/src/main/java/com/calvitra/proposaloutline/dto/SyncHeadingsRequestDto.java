/*
 * Carries heading entries, each an outline item id, a title and a level, and
 * OutlineDocumentSyncDto reuses the same entry type; headingLevel is an int, so it reads 0 when
 * omitted.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SyncHeadingsRequestDto {

    private List<HeadingEntry> headings;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HeadingEntry {
        private Integer outlineItemId;
        private String title;
        private int headingLevel;
    }
}
