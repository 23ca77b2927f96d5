/*
 * Mutable Lombok data holder; Lombok generates getters, setters, equals, hashCode and toString
 * from its eight fields.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.Data;

/** One proposal of the list views. */
@Data
public class ProposalListItem {
    private Integer id;
    private Integer opportunityId;
    private String title;
    private String status;
    private String proposalType;
    private String startedBy;
    private OffsetDateTime startedDate;
    private OffsetDateTime archivedAt;
}
