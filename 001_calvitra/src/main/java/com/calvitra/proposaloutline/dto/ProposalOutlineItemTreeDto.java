/*
 * A recursive outline item whose children holds further items; notes groups the three text notes,
 * and nextgenDocumentId is a separate nullable document id.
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
public class ProposalOutlineItemTreeDto {
    private Integer id;
    private String title;
    private Integer level;
    private Integer orderIndex;
    private String pageLimit;
    private OutlineItemNotesDto notes;
    private Integer nextgenDocumentId;
    private List<ProposalOutlineItemTreeDto> children;
}
