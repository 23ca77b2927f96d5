package com.calvitra.nextgen.proposalstages.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One kanban column shown as a proposal stage. lastUpdated holds the timestamp's toString() form,
 * and proposalCount is set by the caller.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ProposalStage {

    private Integer id;
    private String name;
    private Integer position;
    private String color;
    private String createdBy;
    private String updatedBy;
    private String lastUpdated;
    private Integer proposalCount;

    /**
     * Whether the stage is locked. Excluded from JSON serialization; internal
     * logic can still access this field via the Java API.
     */
    @JsonIgnore
    private Boolean locked;
}
