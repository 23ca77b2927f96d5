/*
 * Reports a document id, the item ids that were detached, whether the document was deleted and its
 * new name; documentDeleted defaults to false.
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
public class DetachDocumentResponseDto {
    private Integer documentId;
    private List<Integer> detachedItemIds;
    private boolean documentDeleted;
    private String newDocumentName;
}
