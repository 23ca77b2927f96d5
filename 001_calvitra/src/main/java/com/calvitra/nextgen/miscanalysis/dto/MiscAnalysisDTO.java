/*
 * Shape of one misc_analysis row; jOOQ fills it by matching column names to these fields, so a
 * field rename breaks that mapping.
 */
package com.calvitra.nextgen.miscanalysis.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A misc analysis row. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisDTO {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String createdBy;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;
    /**
     * A null here is treated as not deleted by the repository queries.
     */
    private Boolean deleted;
    private LocalDateTime archivedAt;
    private String archivedBy;
}
