/*
 * Inherits every column of the generated record and adds the score; Lombok generates only a getter
 * and setter for score.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;

import lombok.Getter;
import lombok.Setter;

/** A stored OCDS record in full, with the workspace's alignment score broken down. */
@Getter
@Setter
public class OpportunitySearchOcdsDetail extends OpportunitySearchOcdsRecord {
    private UkTenderBusinessAlignmentScore score;
}
