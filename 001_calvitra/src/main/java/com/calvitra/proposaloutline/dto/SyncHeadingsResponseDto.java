/*
 * Lists the mappings of created outline items; index is a primitive int, so an unset index reads
 * as 0, while outlineItemId is nullable.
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
public class SyncHeadingsResponseDto {

    private List<CreatedHeadingMapping> createdItems;

    /** Index of a heading in the request and the outline item created for it. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CreatedHeadingMapping {
        private int index;
        private Integer outlineItemId;
    }
}
