/*
 * Response body carrying a list of proposal stages together with one locked flag and an updatedBy
 * name.
 */
package com.calvitra.nextgen.proposalstages.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ProposalStagesResponse {

    private List<ProposalStage> proposalStages;
    private Boolean locked;
    private String updatedBy;
}
