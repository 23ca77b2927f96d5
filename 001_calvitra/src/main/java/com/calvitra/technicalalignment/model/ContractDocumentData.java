/*
 * Holds only the id of one contract document; the analysis service creates one per distinct
 * document listed in an analysis's contracts.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A contract document taking part in the scoring. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractDocumentData {
    private Integer documentId;
}
