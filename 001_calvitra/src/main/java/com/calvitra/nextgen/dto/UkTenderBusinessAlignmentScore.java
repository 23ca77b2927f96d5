/*
 * Builder-made, mutable holder: each score pairs with a criterion of UkTenderOrganisation,
 * estimatedValueScore with its min–max range, and totalScore sums them up.
 */
package com.calvitra.nextgen.dto;

import lombok.Builder;
import lombok.Data;

/** Per-criterion (100 met, 0 not, null unset) and total UK-tender alignment scores. */
@Data
@Builder
public class UkTenderBusinessAlignmentScore {
    private Integer contractingAuthorityScore;
    private Integer cpvCodeScore;
    private Integer noticeTypeScore;
    private Integer suitabilityScore;
    private Integer estimatedValueScore;
    private Integer deliveryRegionScore;
    private Integer localityScore;
    private Integer countryScore;
    private Integer buyerTypeScore;
    private Integer procedureTypeScore;
    private Integer totalScore;
}
