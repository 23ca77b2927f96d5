/*
 * Pairs an owner, given as a type string and an integer id, with flat outline data; Lombok
 * supplies accessors, a builder and constructors.
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateManualProposalOutlineRequestDto {
    private String ownerType;
    private Integer ownerId;
    private FlatOutlineStructureDto outlineData;
}
