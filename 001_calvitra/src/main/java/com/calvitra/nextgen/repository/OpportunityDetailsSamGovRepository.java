/*
 * Manages SAM.gov-sourced opportunities across the OPPORTUNITY table and the
 * OPPORTUNITY_DETAILS_SAM_GOV table, which references it by opportunity id. Inserts write the
 * OPPORTUNITY row first so that its generated id can be stamped onto the details row. Lookups join
 * the two tables and filter on the opportunity's workspace, returning either the details alone or
 * both rows paired in an OpportunityFullDTO. Updates write the opportunity columns one by one and
 * the details through a record built from the DTO.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;

import java.sql.SQLException;
import java.time.ZoneOffset;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
public class OpportunityDetailsSamGovRepository implements OpportunityDetailsRepository {
    private final DSLContext dslContext;

    @Autowired
    public OpportunityDetailsSamGovRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        // The opportunity is stored first because the details row needs the id the database
        // assigns.
        OpportunityRecord opportunityRecord = dslContext.newRecord(Tables.OPPORTUNITY);
        opportunityRecord.from(opportunityFullDTO.getOpportunityDTO());
        opportunityRecord.store();
        // After store() the record holds the generated id, which is both linked into the details
        // and returned.
        int opportunityId = opportunityRecord.getId();

        OpportunityDetailsSamGovRecord detailsRecord = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV);
        detailsRecord.from(opportunityFullDTO.getOpportunityDetailsDTO());
        // Replaces any opportunity id the details DTO carried, so the link points at the row just
        // inserted.
        detailsRecord.setOpportunityId(opportunityId);
        detailsRecord.store();

        return opportunityId;
    }

    /**
     * The opportunity is looked up by external id within the workspace, and the delete also requires
     * the workspace. An external id belonging only to another workspace therefore deletes nothing. An
     * unknown external id returns without any change.
     */
    @Transactional
    public void deleteOpportunityDetailsSamGovCon(int workspaceId, String externalId) throws SQLException {
        try {
            // fetchOneInto throws if more than one details row in the workspace has this external id. That error is
            // wrapped below like any other.
            Integer opportunityId = dslContext.select(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID)
                    .from(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                    .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                    .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID.eq(externalId))
                    .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                    .fetchOneInto(Integer.class);

            if (opportunityId == null) {
                return;
            }

            // The delete repeats the workspace filter and targets OPPORTUNITY; this method issues
            // no delete against OPPORTUNITY_DETAILS_SAM_GOV.
            dslContext.deleteFrom(Tables.OPPORTUNITY)
                    .where(Tables.OPPORTUNITY.ID.eq(opportunityId))
                    .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                    .execute();
        } catch (Exception e) {
            // Every failure, the multiple-row case included, is rethrown as a checked SQLException
            // with the original as its cause.
            throw new SQLException("Error deleting nextgen entity", e);
        }
    }

    public Optional<OpportunityFullDTO> findByExternalIdAndWorkspace(String externalId, Integer workspaceId) {
        // Both tables' columns come back in one row for the mapper to split; fetchOptional is
        // empty on no match and throws when the external id occurs more than once in the
        // workspace.
        return dslContext
                .select(Tables.OPPORTUNITY_DETAILS_SAM_GOV.asterisk(), Tables.OPPORTUNITY.asterisk())
                .from(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID.eq(externalId))
                .fetchOptional(record -> {
                    // Mapping from records to the OpportunityDTO and OpportunityDetailsSamGovDTO
                    OpportunityDTO opportunityDTO = record.into(Tables.OPPORTUNITY).into(OpportunityDTO.class);
                    // into(table) extracts each table's own columns from the joined record before
                    // mapping to a DTO.
                    OpportunityDetailsSamGovDTO detailsDTO = record.into(Tables.OPPORTUNITY_DETAILS_SAM_GOV).into(OpportunityDetailsSamGovDTO.class);

                    OpportunityFullDTO fullDTO = new OpportunityFullDTO();
                    fullDTO.setOpportunityDTO(opportunityDTO);
                    fullDTO.setOpportunityDetailsDTO(detailsDTO);

                    return fullDTO;
                });
    }

    public void updateOpportunityDetailsSamGov(OpportunityFullDTO opportunityFullDTO) {
        // Matches only on the DTO's id, so the workspace id written here replaces the stored one;
        // a null tracked date clears the column, otherwise it is stored at UTC offset.
        dslContext
                .update(Tables.OPPORTUNITY)
                .set(Tables.OPPORTUNITY.TITLE, opportunityFullDTO.getOpportunityDTO().getTitle())
                .set(Tables.OPPORTUNITY.BESTFIT, opportunityFullDTO.getOpportunityDTO().getBestfit())
                .set(Tables.OPPORTUNITY.TRACKED, opportunityFullDTO.getOpportunityDTO().getTracked())
                .set(Tables.OPPORTUNITY.TRACKED_BY, opportunityFullDTO.getOpportunityDTO().getTrackedBy())
                .set(Tables.OPPORTUNITY.TRACKED_DATE, opportunityFullDTO.getOpportunityDTO().getTrackedDate() == null ? null : opportunityFullDTO.getOpportunityDTO().getTrackedDate().atOffset(ZoneOffset.UTC))
                .set(Tables.OPPORTUNITY.DESCRIPTION, opportunityFullDTO.getOpportunityDTO().getDescription())
                .set(Tables.OPPORTUNITY.WORKSPACE_ID, opportunityFullDTO.getOpportunityDTO().getWorkspaceId())
                .set(Tables.OPPORTUNITY.BESTFIT, opportunityFullDTO.getOpportunityDTO().getBestfit())
                .where(Tables.OPPORTUNITY.ID.eq(opportunityFullDTO.getOpportunityDTO().getId()))
                .execute();

        // Throws ClassCastException unless the details are a OpportunityDetailsSamGovDTO.
        OpportunityDetailsSamGovDTO details = (OpportunityDetailsSamGovDTO) opportunityFullDTO.getOpportunityDetailsDTO();
        // The fields copied from the DTO are marked changed, and update() writes them by the
        // record's primary key, so the DTO must carry that key.
        var rec = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV, details);
        rec.update();
    }

    /**
     * Takes the workspace id first and the opportunity id second, the reverse of the manual
     * repository's method of the same name; more than one match throws.
     */
    public Optional<OpportunityDetailsSamGovDTO> getOpportunityDetailsByOpportunityId(Integer workspaceId, Integer opportunityId) {
        return dslContext
                .select(Tables.OPPORTUNITY_DETAILS_SAM_GOV.fields())
                .from(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsSamGovDTO.class);
    }

    public void updateOpportunityDetails(OpportunityDetailsSamGovDTO dto) {
        // Same primary-key update as above, with no workspace check.
        var rec = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV, dto);
        rec.update();
    }

    public void insertOpportunityDetails(OpportunityDetailsSamGovDTO dto) {
        // The DTO must already carry its opportunity id, since nothing here sets it.
        OpportunityDetailsSamGovRecord detailsRecord = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV);
        detailsRecord.from(dto);
        detailsRecord.store();
    }

    @Override
    public void deleteByOpportunityId(int opportunityId) {
        // Deletes only details rows, by opportunity id with no workspace check.
        dslContext.deleteFrom(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }
}
