/*
 * Mutable document id and name pair; either is null when the JSON omits it.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Data;

/** A nextgen document of an analysis owner or contract. */
@Data
public class TaOpportunityDocumentDto {
    private Integer documentId;
    private String documentName;
}
