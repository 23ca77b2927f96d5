/*
 * Carries a proposal outline's data, processing state, lock state and sync results as one object.
 * Lombok generates accessors, equals/hashCode/toString, a builder, and both no-argument and
 * all-field constructors.
 */
package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalOutlineResponseDto {
    /**
     * Boxed types such as Integer and Boolean let any field stay null when the builder or the
     * no-argument constructor leaves it unset.
     */
    private Integer id;
    private String ownerType;
    private Integer ownerId;
    private String ownerName;
    private Integer workspaceId;
    private FlatOutlineStructureDto outlineData;
    private Map<Integer, List<String>> sectionMapping;
    private List<RiskAmbiguityDto> risksAndAmbiguities;
    private String processingStatus;
    private String createdBy;
    private OffsetDateTime createdDate;
    private OffsetDateTime modifiedDate;
    private String errorMessage;
    private List<SourceDocumentDto> sourceDocuments;

    // Lock information
    private Boolean locked;
    private String lockedBy;
    private OffsetDateTime lockedAt;
    /**
     * Like locked, this is a Boolean, so readers must handle null as well as true and false.
     */
    private Boolean lockedByCurrentUser;

    // Document sync results
    private DocumentSyncResultDto documentSyncResults;
}
