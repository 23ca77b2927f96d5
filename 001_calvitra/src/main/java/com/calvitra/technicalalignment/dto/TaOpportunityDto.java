/*
 * Mutable owner id and document list, both null when the JSON omits them.
 */
package com.calvitra.technicalalignment.dto;

import java.util.List;

import lombok.Data;

/** An analysis owner (opportunity or misc analysis) with its documents. */
@Data
public class TaOpportunityDto {
    private Integer opportunityId;
    private List<TaOpportunityDocumentDto> documents;
}
