/*
 * Mutable contract entry of a start request; documents is null when the JSON omits it.
 */
package com.calvitra.technicalalignment.dto;

import java.util.List;

import lombok.Data;

/** One contract of ta_analyses.contracts: its id (contract_docs.contract_id) and the documents to match. */
@Data
public class TaContractDto {
    private Integer id;
    private String name;
    private List<TaOpportunityDocumentDto> documents;
}
