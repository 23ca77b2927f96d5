/*
 * Pairs an opportunity row with its details, typed by the abstract base.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

@Data
public class OpportunityFullDTO {
    private OpportunityDTO opportunityDTO;
    private OpportunityDetailsDTO opportunityDetailsDTO;
}
