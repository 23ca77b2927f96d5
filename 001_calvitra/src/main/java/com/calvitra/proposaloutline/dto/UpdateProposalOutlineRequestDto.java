/*
 * Request body for changing an outline: the new flat outline structure, plus heading changes to
 * carry into linked writing documents.
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProposalOutlineRequestDto {
    private FlatOutlineStructureDto outlineData;
    private OutlineDocumentSyncDto documentSync;
}
