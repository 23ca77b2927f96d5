/*
 * Handles the eBuy details of proposals in PROPOSAL_DETAILS_EBUY, keyed by proposal id. A new
 * proposal's details are seeded by copying the eBuy details of its opportunity, which are looked
 * up through OPPORTUNITY within the workspace. Reads either stream every proposal of an
 * opportunity paired with its details, or fetch one proposal's details together with a status from
 * OPPORTUNITY_SEARCH_EBUY_WORKSPACE. Which search rows count for that status depends on cloud
 * mode. Updates and deletes address rows by proposal id alone.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsEbuyRecord;
import com.calvitra.documentstore.db.tables.records.ProposalDetailsEbuyRecord;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsEbuyDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.utils.SystemUtils;

import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ProposalDetailsEbuyRepository implements ProposalDetailsRepository {
    private final DSLContext dslContext;

    @Autowired
    public ProposalDetailsEbuyRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // The inner join skips proposals that have no eBuy details row, and results come in
        // proposal id order. fetchSize(1000) asks the JDBC driver for rows in batches of that
        // size, and fetchStream keeps the cursor open while the stream is consumed, so the caller
        // must close the stream.
        return dslContext
                .select(Tables.PROPOSAL_DETAILS_EBUY.asterisk(), Tables.PROPOSAL.asterisk())
                .from(Tables.PROPOSAL)
                .join(Tables.PROPOSAL_DETAILS_EBUY).on(Tables.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(Tables.PROPOSAL.ID))
                .where(Tables.PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(Tables.PROPOSAL.ID)
                .fetchSize(1000)
                .fetchStream()
                .map(r -> ProposalFullDTO.builder()
                        .proposalDetailsDTO(r.into(Tables.PROPOSAL_DETAILS_EBUY).into(ProposalDetailsEbuyDTO.class))
                        .proposalDTO(r.into(Tables.PROPOSAL).into(ProposalDTO.class))
                        .build());
    }

    @Override
    public void updateProposalDetails(ProposalDetailsDTO detailsDto) {
        // A null argument returns without any change; any other ProposalDetailsDTO subtype fails
        // this cast with ClassCastException.
        ProposalDetailsEbuyDTO proposalDetailsEbuyDTO = (ProposalDetailsEbuyDTO) detailsDto;
        if (proposalDetailsEbuyDTO == null) {
            return;
        }
        // set(rec) writes the record's changed fields, which are those copied from the DTO, to
        // each row whose proposal id matches.
        var rec = dslContext.newRecord(Tables.PROPOSAL_DETAILS_EBUY, proposalDetailsEbuyDTO);
        dslContext.update((Tables.PROPOSAL_DETAILS_EBUY))
                .set(rec)
                .where(Tables.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(proposalDetailsEbuyDTO.getProposalId()))
                .execute();
    }

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // Reads the opportunity's eBuy details only if the opportunity is in this workspace;
        // fetchOneInto returns null when none exists and throws when several do, so such a row
        // must exist before this is called.
        OpportunityDetailsEbuyRecord oppDetailsRecord = dslContext
                .select(Tables.OPPORTUNITY_DETAILS_EBUY.asterisk())
                .from(Tables.OPPORTUNITY_DETAILS_EBUY)
                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOneInto(Tables.OPPORTUNITY_DETAILS_EBUY);

        // The proposal details are a field-by-field copy of the opportunity details under the new
        // proposal id; only the fields listed below carry over.
        ProposalDetailsEbuyRecord proposalDetailsRecord = dslContext.newRecord(Tables.PROPOSAL_DETAILS_EBUY);
        proposalDetailsRecord.setProposalId(proposalId);
        proposalDetailsRecord.setRequestId(oppDetailsRecord.getRequestId());
        proposalDetailsRecord.setVehicleName(oppDetailsRecord.getVehicleName());
        proposalDetailsRecord.setRequestTitle(oppDetailsRecord.getRequestTitle());
        proposalDetailsRecord.setPostedDate(oppDetailsRecord.getPostedDate());
        proposalDetailsRecord.setDueDate(oppDetailsRecord.getDueDate());
        proposalDetailsRecord.setContactName(oppDetailsRecord.getContactName());
        proposalDetailsRecord.setDepartmentAgency(oppDetailsRecord.getDepartmentAgency());
        proposalDetailsRecord.setSubTier(oppDetailsRecord.getSubTier());
        proposalDetailsRecord.setUPiid(oppDetailsRecord.getUPiid());
        proposalDetailsRecord.setFollowOnRequirement(oppDetailsRecord.getFollowOnRequirement());
        proposalDetailsRecord.setPreviousRfiInfo(oppDetailsRecord.getPreviousRfiInfo());
        proposalDetailsRecord.setContractType(oppDetailsRecord.getContractType());
        proposalDetailsRecord.setDelivery(oppDetailsRecord.getDelivery());
        proposalDetailsRecord.setAwardMethod(oppDetailsRecord.getAwardMethod());
        proposalDetailsRecord.setCategory(oppDetailsRecord.getCategory());
        proposalDetailsRecord.setContactEmail(oppDetailsRecord.getContactEmail());
        proposalDetailsRecord.setContactPhone(oppDetailsRecord.getContactPhone());
        proposalDetailsRecord.setContractVehicle(oppDetailsRecord.getContractVehicle());
        proposalDetailsRecord.setCompetitionType(oppDetailsRecord.getCompetitionType());
        proposalDetailsRecord.setQaDeadline(oppDetailsRecord.getQaDeadline());
        proposalDetailsRecord.setValue(oppDetailsRecord.getValue());
        proposalDetailsRecord.setCreatedDate(oppDetailsRecord.getCreatedDate());
        proposalDetailsRecord.setNaicsCode(oppDetailsRecord.getNaicsCode());

        // insertInto with set(record) writes exactly the fields set above as a new row.
        dslContext
                .insertInto(Tables.PROPOSAL_DETAILS_EBUY)
                .set(proposalDetailsRecord)
                .execute();
    }

    @Override
    public ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId) {
        // In cloud mode the status comes from this workspace's search row; otherwise only search
        // rows with a null workspace id are joined.
        Condition ebuyWorkspaceCondition = (SystemUtils.isCloudMode())
                ? Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.eq(workspaceId)
                : Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNull();

        // The second select adds STATUS to the details columns. Because the workspace filter sits
        // in the left join's ON clause, a proposal without a matching search row is still
        // returned, with a null status. fetchOne returns null when no proposal matches and throws
        // if the join yields several rows.
        return dslContext
                .select(Tables.PROPOSAL_DETAILS_EBUY.fields())
                .select(Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS)
                .from(Tables.PROPOSAL_DETAILS_EBUY)
                .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID))
                .leftJoin(Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
                    .on(Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID.eq(Tables.PROPOSAL_DETAILS_EBUY.REQUEST_ID))
                    .and(ebuyWorkspaceCondition)
                .where(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(proposalId))
                .fetchOne(rec -> {
                        // into(table) keeps only the details columns, so the status is copied
                        // across separately from the joined record.
                        ProposalDetailsEbuyDTO dto = rec.into(Tables.PROPOSAL_DETAILS_EBUY).into(ProposalDetailsEbuyDTO.class);
                        dto.setStatus(rec.get(Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS));
                        return dto;
                    }
                );
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // Deletes by proposal id with no workspace check.
        dslContext
                .deleteFrom(Tables.PROPOSAL_DETAILS_EBUY)
                .where(Tables.PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(proposalId))
                .execute();
    }
}
