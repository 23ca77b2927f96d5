/*
 * Row shape of the list query; jOOQ maps its snake_case columns, such as document_count and
 * has_proposal_outline, onto these camel-case fields, and the inherited fields take the
 * misc_analysis columns.
 */
package com.calvitra.nextgen.miscanalysis.dto;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A misc analysis with what its list shows: its documents (all, research, proposal writing),
 * whether it has a technical alignment and an outline, and its last activity. The report counts
 * stay null: misc-analysis reports are not linked in this schema.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class MiscAnalysisListDTO extends MiscAnalysisDTO {
    private Integer documentCount;
    private Integer shreddingReportCount;
    private Integer amendmentReportCount;
    /**
     * Filled with the count of linked documents whose type is RESEARCH.
     */
    private Integer writingAndEditingCount;
    private Integer proposalWritingCount;
    private Integer acronymReportCount;
    private Boolean hasTechnicalAlignment;
    private Boolean hasProposalOutline;
    private LocalDateTime lastActivityDate;
}
