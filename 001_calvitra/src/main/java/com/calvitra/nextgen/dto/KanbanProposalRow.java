/*
 * Because proposal_id and column_id keep their underscores, Lombok generates getProposal_id and
 * getColumn_id.
 */
package com.calvitra.nextgen.dto;

import lombok.Data;

/**
 * A proposal card as read from the board: its position, its opportunity's title and the details of
 * its kind (SAM.gov or manual; null for other kinds).
 */
@Data
public class KanbanProposalRow {
    private Integer proposal_id;
    private Integer opportunityId;
    private String title;
    private Integer column_id;
    private Integer position;
    private String startedBy;
    /**
     * Typed as the abstract base, so it can hold whichever subtype matches the proposal's kind.
     */
    private ProposalDetailsDTO proposalDetailsDTO;
}
