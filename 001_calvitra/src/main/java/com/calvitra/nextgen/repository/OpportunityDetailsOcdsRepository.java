/*
 * Stores OCDS details for an opportunity row. The shared opportunity columns go through
 * OpportunityRepository, and this class writes only the details table. Inserts and combined
 * updates run in one transaction, so the opportunity row and its details are written together. The
 * details DTO is cast to the OCDS type, so callers must pass OCDS details. Reads join back to the
 * opportunity table to scope them by workspace.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;

import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** OCDS (UK tender) details of opportunities. */
@Repository
@RequiredArgsConstructor
public class OpportunityDetailsOcdsRepository implements OpportunityDetailsRepository {
    private final DSLContext dslContext;
    private final OpportunityRepository opportunityRepository;

    /** Stores the opportunity row, then its details under the new id; returns the id. */
    @Transactional
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        // an opportunity already stored (an ocid promoted again) keeps its row
        if (opportunityFullDTO.getOpportunityDTO().getId() != null) {
            // An existing id is returned as is and its details are not written again, so changes
            // to a stored opportunity go through updateOpportunityDetailsOcds.
            return opportunityFullDTO.getOpportunityDTO().getId();
        }
        int id = opportunityRepository.insertOpportunity(opportunityFullDTO.getOpportunityDTO());
        OpportunityDetailsOcdsDTO details = (OpportunityDetailsOcdsDTO) opportunityFullDTO.getOpportunityDetailsDTO();
        // The details' opportunity id is known only after the opportunity insert, so it must be
        // set before the details are stored.
        details.setOpportunityId(id);
        insertOpportunityDetails(details);
        return id;
    }

    @Transactional
    public void updateOpportunityDetailsOcds(OpportunityFullDTO opportunityFullDTO) {
        opportunityRepository.updateOpportunity(opportunityFullDTO.getOpportunityDTO());
        // The cast throws ClassCastException when the full DTO carries details from another
        // source.
        updateOpportunityDetails((OpportunityDetailsOcdsDTO) opportunityFullDTO.getOpportunityDetailsDTO());
    }

    public Optional<OpportunityDetailsOcdsDTO> getOpportunityDetailsByOpportunityId(Integer workspaceId, Integer opportunityId) {
        return dslContext.select(OPPORTUNITY_DETAILS_OCDS.fields())
                .from(OPPORTUNITY_DETAILS_OCDS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsOcdsDTO.class);
    }

    public void updateOpportunityDetails(OpportunityDetailsOcdsDTO dto) {
        // update() on a new record built from the DTO issues an UPDATE matched by the record's
        // primary key.
        dslContext.newRecord(OPPORTUNITY_DETAILS_OCDS, dto).update();
    }

    public void insertOpportunityDetails(OpportunityDetailsOcdsDTO dto) {
        // store() on a record that has never been fetched issues an INSERT.
        dslContext.newRecord(OPPORTUNITY_DETAILS_OCDS, dto).store();
    }

    @Override
    public void deleteByOpportunityId(int opportunityId) {
        // Removes only the OCDS details row; the opportunity row is deleted separately.
        dslContext.deleteFrom(OPPORTUNITY_DETAILS_OCDS).where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId)).execute();
    }
}
