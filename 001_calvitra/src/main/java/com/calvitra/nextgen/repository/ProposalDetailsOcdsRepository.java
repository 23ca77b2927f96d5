/*
 * Keeps a proposal's OCDS details, copied from its opportunity when the proposal is created. Every
 * read and copy joins to the owning opportunity or proposal and checks the workspace id. A
 * mismatched workspace therefore behaves like a missing row, not like an error. After creation the
 * row is read, streamed, updated and deleted through the ProposalDetailsRepository methods.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_OCDS;

import com.calvitra.documentstore.db.tables.records.OpportunityDetailsOcdsRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDetailsOcdsRecord;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsOcdsDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** OCDS details of proposals; a copy of the opportunity's OCDS details. */
@Repository
@RequiredArgsConstructor
public class ProposalDetailsOcdsRepository implements ProposalDetailsRepository {
    private final DSLContext dslContext;

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // Null when the opportunity has no OCDS details or belongs to another workspace. More than
        // one matching row makes fetchOneInto throw.
        OpportunityDetailsOcdsRecord source = dslContext.select(OPPORTUNITY_DETAILS_OCDS.fields())
                .from(OPPORTUNITY_DETAILS_OCDS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .fetchOneInto(OPPORTUNITY_DETAILS_OCDS);
        // Without a source the proposal still gets a row, holding only its proposal id.
        ProposalDetailsOcdsRecord rec = dslContext.newRecord(PROPOSAL_DETAILS_OCDS);
        if (source != null) {
            // from copies the values of fields with matching names from the opportunity row.
            rec.from(source);
        }
        // Set after the copy so the proposal id always wins over any copied value.
        rec.setProposalId(proposalId);
        // store() on this new record inserts it.
        rec.store();
    }

    @Override
    public ProposalDetailsOcdsDTO getProposalDetails(int workspaceId, int proposalId) {
        // Null when the proposal has no OCDS details or is not in the workspace.
        return dslContext.select(PROPOSAL_DETAILS_OCDS.fields()).from(PROPOSAL_DETAILS_OCDS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .fetchOneInto(ProposalDetailsOcdsDTO.class);
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // Both tables' columns come back in one row and are split by into(table). The inner join
        // skips proposals without OCDS details. Rows are in proposal id order, and the stream
        // keeps a cursor open until it is closed.
        return dslContext.select(PROPOSAL_DETAILS_OCDS.asterisk(), PROPOSAL.asterisk())
                .from(PROPOSAL).join(PROPOSAL_DETAILS_OCDS).on(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(PROPOSAL.ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(PROPOSAL.ID)
                .fetchStream()
                .map(r -> ProposalFullDTO.builder()
                        .proposalDetailsDTO(r.into(PROPOSAL_DETAILS_OCDS).into(ProposalDetailsOcdsDTO.class))
                        .proposalDTO(r.into(PROPOSAL).into(ProposalDTO.class))
                        .build());
    }

    @Override
    public void updateProposalDetails(ProposalDetailsDTO detailsDto) {
        // update() writes the row identified by the primary key that the record takes from the
        // DTO.
        dslContext.newRecord(PROPOSAL_DETAILS_OCDS, detailsDto).update();
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // Removes every OCDS details row of the proposal; none present is not an error.
        dslContext.deleteFrom(PROPOSAL_DETAILS_OCDS).where(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(proposalId)).execute();
    }
}
