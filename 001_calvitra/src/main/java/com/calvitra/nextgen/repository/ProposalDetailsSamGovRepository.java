/*
 * Keeps a proposal's SAM.gov details, copied from the workspace's opportunity details when the
 * proposal is created. Reads and the copy check the workspace through joins, so a proposal or
 * opportunity of another workspace reads as null. Posted date and response deadline are set by
 * hand as UTC offset date-times, both when created and when updated. ID is always left out of
 * writes, and rows are found by proposal id.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_SAM_GOV;

import com.calvitra.documentstore.db.tables.records.ProposalDetailsSamGovRecord;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.time.ZoneOffset;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** SAM.gov details of proposals (US_GOV_CON opportunities not from eBuy). */
@Repository
@RequiredArgsConstructor
public class ProposalDetailsSamGovRepository implements ProposalDetailsRepository {
    private final DSLContext dslContext;

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // Null when the opportunity has no SAM.gov details or is in another workspace; more than
        // one row makes fetchOneInto throw.
        OpportunityDetailsSamGovDTO source = dslContext.select(OPPORTUNITY_DETAILS_SAM_GOV.fields())
                .from(OPPORTUNITY_DETAILS_SAM_GOV)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .fetchOneInto(OpportunityDetailsSamGovDTO.class);
        // newRecord with the DTO copies its values by matching property names; without a source
        // the row starts empty.
        ProposalDetailsSamGovRecord rec = source == null ? dslContext.newRecord(PROPOSAL_DETAILS_SAM_GOV)
                : dslContext.newRecord(PROPOSAL_DETAILS_SAM_GOV, source);
        if (source != null) {
            // The proposal columns take offset date-times, so each date is given a UTC offset; a
            // null date stays null.
            rec.setPostedDate(source.getPostedDate() == null ? null : source.getPostedDate().atOffset(ZoneOffset.UTC));
            rec.setResponseDeadline(source.getResponseDeadline() == null ? null : source.getResponseDeadline().atOffset(ZoneOffset.UTC));
        }
        // Set after the copy so the proposal id overrides any copied value.
        rec.setProposalId(proposalId);
        // Unmarking ID keeps any copied id out of the insert, and the database assigns one.
        rec.changed(PROPOSAL_DETAILS_SAM_GOV.ID, false);
        dslContext.insertInto(PROPOSAL_DETAILS_SAM_GOV).set(rec).execute();
    }

    @Override
    public ProposalDetailsSamGovDTO getProposalDetails(int workspaceId, int proposalId) {
        // Null when the proposal has no SAM.gov details or is not in the workspace.
        return dslContext.select(PROPOSAL_DETAILS_SAM_GOV.fields()).from(PROPOSAL_DETAILS_SAM_GOV)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .fetchOneInto(ProposalDetailsSamGovDTO.class);
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // Same shape as the OCDS version: proposals without SAM.gov details are skipped, rows come
        // in proposal id order, and the caller closes the stream.
        return dslContext.select(PROPOSAL_DETAILS_SAM_GOV.asterisk(), PROPOSAL.asterisk())
                .from(PROPOSAL).join(PROPOSAL_DETAILS_SAM_GOV).on(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(PROPOSAL.ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(PROPOSAL.ID)
                .fetchStream()
                .map(r -> ProposalFullDTO.builder()
                        .proposalDetailsDTO(r.into(PROPOSAL_DETAILS_SAM_GOV).into(ProposalDetailsSamGovDTO.class))
                        .proposalDTO(r.into(PROPOSAL).into(ProposalDTO.class))
                        .build());
    }

    /** Overwrites the carried-over columns of the proposal's row. */
    @Override
    public void updateProposalDetails(ProposalDetailsDTO detailsDto) {
        // Throws ClassCastException for any other details type.
        ProposalDetailsSamGovDTO dto = (ProposalDetailsSamGovDTO) detailsDto;
        // Every property the DTO carries is marked changed, so a null in the DTO clears that
        // column.
        ProposalDetailsSamGovRecord rec = dslContext.newRecord(PROPOSAL_DETAILS_SAM_GOV, dto);
        // Same UTC conversion as on creation.
        rec.setPostedDate(dto.getPostedDate() == null ? null : dto.getPostedDate().atOffset(ZoneOffset.UTC));
        rec.setResponseDeadline(dto.getResponseDeadline() == null ? null : dto.getResponseDeadline().atOffset(ZoneOffset.UTC));
        // The row is located by proposal id, not by primary key, so the id is kept out of the SET
        // list and never rewritten.
        rec.changed(PROPOSAL_DETAILS_SAM_GOV.ID, false);
        dslContext.update(PROPOSAL_DETAILS_SAM_GOV).set(rec)
                .where(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(dto.getProposalId()))
                .execute();
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // Removes every SAM.gov details row of the proposal; none present is not an error.
        dslContext.deleteFrom(PROPOSAL_DETAILS_SAM_GOV).where(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(proposalId)).execute();
    }
}
