/*
 * Keeps the eBuy-specific details of an opportunity in their own table, beside the generic
 * opportunity row handled by OpportunityRepository. Reads join the details to the opportunity, so
 * a detail row comes back only when its opportunity belongs to the given workspace. Inserting
 * needs the opportunity first, because the details row takes the new opportunity id, and both
 * writes run in one transaction.
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;

import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.repository.OpportunityDetailsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** eBuy details of opportunities; the eBuy request id is the opportunity's external id. */
@Repository
@RequiredArgsConstructor
public class OpportunityDetailsEbuyRepository implements OpportunityDetailsRepository {
    private final DSLContext dslContext;
    private final OpportunityRepository opportunityRepository;

    public Optional<OpportunityDetailsEbuyDTO> getOpportunityDetailsByOpportunityId(Integer workspaceId, Integer opportunityId) {
        // The join on OPPORTUNITY only checks the workspace; only detail columns are selected. An
        // opportunity id from another workspace gives an empty Optional.
        return dslContext.select(OPPORTUNITY_DETAILS_EBUY.fields())
                .from(OPPORTUNITY_DETAILS_EBUY)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsEbuyDTO.class);
    }

    public void updateOpportunityDetails(OpportunityDetailsEbuyDTO dto) {
        // newRecord copies the DTO's properties into a details record, and update() writes it to
        // an existing row rather than inserting one.
        dslContext.newRecord(OPPORTUNITY_DETAILS_EBUY, dto).update();
    }

    /** Stores the opportunity row, then its eBuy details under the new id; returns the id. */
    @Transactional
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        int id = opportunityRepository.insertOpportunity(opportunityFullDTO.getOpportunityDTO());
        // The cast requires the full DTO to carry eBuy details; any other details type throws a
        // runtime exception here, and that rolls back the @Transactional method, including the
        // opportunity row just inserted.
        OpportunityDetailsEbuyDTO details = (OpportunityDetailsEbuyDTO) opportunityFullDTO.getOpportunityDetailsDTO();
        // Links the details to the opportunity row inserted above before they are stored.
        details.setOpportunityId(id);
        dslContext.newRecord(OPPORTUNITY_DETAILS_EBUY, details).store();
        return id;
    }

    /** Writes the opportunity row (title, tracking, best fit ...) of an existing eBuy opportunity. */
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
        opportunityRepository.updateOpportunity(opportunityFullDTO.getOpportunityDTO());
    }

    public Optional<OpportunityFullDTO> findEntityByWorkspaceIdAndExternalId(int workspaceId, String requestId) {
        return opportunityRepository.findEntityByWorkspaceIdAndExternalId(workspaceId, requestId);
    }

    @Override
    public void deleteByOpportunityId(int opportunityId) {
        // Removes only the eBuy detail row; the opportunity row itself is not touched here.
        dslContext.deleteFrom(OPPORTUNITY_DETAILS_EBUY).where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(opportunityId)).execute();
    }
}
