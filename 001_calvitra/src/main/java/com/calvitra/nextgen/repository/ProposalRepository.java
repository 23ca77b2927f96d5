package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.pojos.Proposal;
import com.calvitra.documentstore.db.tables.records.ProposalRecord;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.ProposalListItem;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SortField;
import org.springframework.stereotype.Repository;

/** The proposal table; every call is scoped to a workspace. */
@Repository
@RequiredArgsConstructor
public class ProposalRepository {
    private final DSLContext dslContext;

    private static Condition inWorkspace(int workspaceId, int proposalId) {
        return PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.ID.eq(proposalId));
    }

    public boolean proposalExists(int workspaceId, int opportunityId) {
        return dslContext.fetchExists(PROPOSAL, PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId)));
    }

    public int startProposal(Proposal proposal) {
        ProposalRecord rec = dslContext.newRecord(PROPOSAL, proposal);
        rec.changed(PROPOSAL.ID, false);
        rec.store();
        return rec.getId();
    }

    public ProposalDTO findByIdIncludingArchived(int workspaceId, int proposalId) {
        return dslContext.selectFrom(PROPOSAL).where(inWorkspace(workspaceId, proposalId)).fetchOneInto(ProposalDTO.class);
    }

    public List<ProposalDTO> findByProposalIdAndWorkspace(int proposalId, int workspaceId) {
        return dslContext.selectFrom(PROPOSAL).where(inWorkspace(workspaceId, proposalId)).fetchInto(ProposalDTO.class);
    }

    /** The proposal; NoSuchElementException when the workspace has no such proposal. */
    public ProposalFullDTO getProposal(int workspaceId, int proposalId) {
        ProposalDTO proposal = findByIdIncludingArchived(workspaceId, proposalId);
        if (proposal == null) {
            throw new NoSuchElementException("Proposal " + proposalId + " not found");
        }
        return ProposalFullDTO.builder().proposalDTO(proposal).build();
    }

    /** The proposal with its opportunity; NoSuchElementException when the workspace has no such proposal. */
    public ProposalFullDTO getFullProposal(int workspaceId, int proposalId) {
        ProposalFullDTO full = getProposal(workspaceId, proposalId);
        full.setOpportunityDTO(dslContext.selectFrom(OPPORTUNITY)
                .where(OPPORTUNITY.ID.eq(full.getProposalDTO().getOpportunityId()).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .fetchOneInto(OpportunityDTO.class));
        return full;
    }

    public void updateProposal(int workspaceId, ProposalDTO proposal) {
        dslContext.update(PROPOSAL)
                .set(PROPOSAL.TITLE, proposal.getTitle())
                .set(PROPOSAL.DESCRIPTION, proposal.getDescription())
                .set(PROPOSAL.STATUS, proposal.getStatus())
                .set(PROPOSAL.PROPOSAL_TYPE, EntityType.valueOf(proposal.getProposalType()))
                .where(inWorkspace(workspaceId, proposal.getId()))
                .execute();
    }

    public boolean deleteProposal(int workspaceId, int proposalId) {
        return dslContext.deleteFrom(PROPOSAL).where(inWorkspace(workspaceId, proposalId)).execute() > 0;
    }

    public void archiveProposal(int workspaceId, int proposalId, String username) {
        dslContext.update(PROPOSAL)
                .set(PROPOSAL.ARCHIVED_AT, OffsetDateTime.now(ZoneOffset.UTC))
                .set(PROPOSAL.ARCHIVED_BY, username)
                .where(inWorkspace(workspaceId, proposalId))
                .execute();
    }

    public void unarchiveProposal(int workspaceId, int proposalId) {
        dslContext.update(PROPOSAL)
                .setNull(PROPOSAL.ARCHIVED_AT)
                .setNull(PROPOSAL.ARCHIVED_BY)
                .where(inWorkspace(workspaceId, proposalId))
                .execute();
    }

    /** Archived proposals, sorted by title, status or (otherwise) started date. */
    public List<ProposalListItem> getProposalsForListViewArchived(int workspaceId, String sortColumn, String sortOrder) {
        Field<?> column = switch (sortColumn == null ? "" : sortColumn) {
            case "title" -> PROPOSAL.TITLE;
            case "status" -> PROPOSAL.STATUS;
            default -> PROPOSAL.STARTED_DATE;
        };
        SortField<?> order = "DESC".equalsIgnoreCase(sortOrder) ? column.desc() : column.asc();
        return dslContext.selectFrom(PROPOSAL)
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.ARCHIVED_AT.isNotNull()))
                .orderBy(order, PROPOSAL.ID)
                .fetchInto(ProposalListItem.class);
    }
}
