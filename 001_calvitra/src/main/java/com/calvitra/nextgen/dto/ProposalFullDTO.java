/*
 * Bundles a proposal, its details and its opportunity; ProposalResponseFactory reads all three,
 * and the opportunity part may be null there.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.OpportunityDTO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalFullDTO {
    private ProposalDTO proposalDTO;
    private ProposalDetailsDTO proposalDetailsDTO;
    private OpportunityDTO opportunityDTO;
}
