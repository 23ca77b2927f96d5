/*
 * Returns a document id and title together with the outline item ids linked to it.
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
public class StartWritingResponseDto {
    private Integer documentId;
    private String documentTitle;
    private List<Integer> linkedItemIds;
}
