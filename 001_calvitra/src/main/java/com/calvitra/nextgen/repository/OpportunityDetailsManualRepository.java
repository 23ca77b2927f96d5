/*
 * Inserts, updates, reads and deletes the manually entered details row of an opportunity in
 * OPPORTUNITY_DETAILS_MANUAL, using jOOQ. Writes and deletes select rows by opportunity id alone.
 * The read also joins OPPORTUNITY, so a row comes back only when its opportunity belongs to the
 * given workspace. Due dates are stored at UTC offset on every write.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsManualRecord;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;

import java.time.ZoneOffset;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class OpportunityDetailsManualRepository implements OpportunityDetailsRepository {
    private final DSLContext dslContext;

    @Autowired
    public OpportunityDetailsManualRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void insertOpportunityDetails(OpportunityDetailsManualDTO opportunityDetailsManualDTO) {
        // newRecord copies the DTO's matching properties into a fresh record, so the store() below
        // inserts rather than updates.
        OpportunityDetailsManualRecord record = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_MANUAL, opportunityDetailsManualDTO);
        // The due date is set separately, at UTC offset; when it is null the field keeps whatever
        // the copy gave it.
        if (opportunityDetailsManualDTO.getDueDate() != null) {
            record.setDueDate(opportunityDetailsManualDTO.getDueDate().atOffset(ZoneOffset.UTC));
        }

        record.store();
    }

    public void updateOpportunityDetails(OpportunityDetailsManualDTO dto) {
        // Overwrites only customer id, external link and due date on every row with this
        // opportunity id; a null due date clears the column, and no workspace check applies.
        dslContext.update(Tables.OPPORTUNITY_DETAILS_MANUAL)
                .set(Tables.OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID, dto.getCustomerId())
                .set(Tables.OPPORTUNITY_DETAILS_MANUAL.EXTERNAL_LINK, dto.getExternalLink())
                .set(Tables.OPPORTUNITY_DETAILS_MANUAL.DUE_DATE, dto.getDueDate() == null ? null : dto.getDueDate().atOffset(ZoneOffset.UTC))
                .where(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(dto.getOpportunityId()))
                .execute();
    }

    public Optional<OpportunityDetailsManualDTO> getOpportunityDetailsByOpportunityId(Integer opportunityId, Integer workspaceId) {
        // Empty when no row matches; fetchOptionalInto throws if more than one does.
        return dslContext.select(Tables.OPPORTUNITY_DETAILS_MANUAL.fields())
                .from(Tables.OPPORTUNITY_DETAILS_MANUAL)
                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsManualDTO.class);
    }

    @Override
    public void deleteByOpportunityId(int opportunityId) {
        // Removes details rows by opportunity id alone and leaves the OPPORTUNITY row untouched.
        dslContext.deleteFrom(Tables.OPPORTUNITY_DETAILS_MANUAL)
                .where(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }
}
