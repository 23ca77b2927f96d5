/*
 * The builder leaves any of the three lists null unless it is set, since no field has a
 * @Builder.Default.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Which linked documents got a new version from an outline sync, and which could not be changed. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentSyncResultDto {
    private List<Integer> updatedDocumentIds;
    private List<Integer> unchangedDocumentIds;
    private List<Integer> failedDocumentIds;
}
