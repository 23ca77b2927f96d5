/*
 * Outgoing view of one misc analysis, built either field by field through the Lombok builder or
 * from a stored row by fromDTO.
 */
package com.calvitra.nextgen.miscanalysis.domain;

import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisDTO;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A misc analysis as its callers show it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisResponse {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String createdBy;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;
    private Integer documentCount;
    private Integer shreddingReportCount;
    private Integer amendmentReportCount;
    private Integer writingAndEditingCount;
    private Integer proposalWritingCount;
    private Integer acronymReportCount;
    /**
     * Boolean rather than boolean, so a flag that was never set reads as null rather than false.
     */
    private Boolean hasTechnicalAlignment;
    private Boolean hasProposalOutline;
    private LocalDateTime lastActivityDate;
    private LocalDateTime archivedAt;
    private String archivedBy;

    /**
     * Copies only the columns the base row carries, so the document and report counts, both flags
     * and lastActivityDate stay null, and deleted is dropped; a null dto throws
     * NullPointerException at the first getter.
     */
    public static MiscAnalysisResponse fromDTO(final MiscAnalysisDTO dto) {
        return MiscAnalysisResponse.builder()
                .id(dto.getId())
                .workspaceId(dto.getWorkspaceId())
                .name(dto.getName())
                .description(dto.getDescription())
                .createdBy(dto.getCreatedBy())
                .createdDate(dto.getCreatedDate())
                .updatedDate(dto.getUpdatedDate())
                .archivedAt(dto.getArchivedAt())
                .archivedBy(dto.getArchivedBy())
                .build();
    }
}
