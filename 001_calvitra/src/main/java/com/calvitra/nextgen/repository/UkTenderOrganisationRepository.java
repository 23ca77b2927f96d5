/*
 * Converts a workspace's UK-tender profile between the DTO's lists and the record's arrays. create
 * inserts, update rewrites the existing row or does nothing when there is none, and
 * findByWorkspace rebuilds the DTO or returns null. Because create never checks for an existing
 * row, callers pair it with existsForWorkspace. The estimated value bounds and the audit fields
 * pass through unchanged in both directions.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.UK_TENDER_ORGANISATION;

import com.calvitra.documentstore.db.tables.records.UkTenderOrganisationRecord;
import com.calvitra.nextgen.dto.UkTenderOrganisation;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The UK-tender business-alignment profile of each workspace (at most one). */
@Repository
@RequiredArgsConstructor
public class UkTenderOrganisationRepository {
    private final DSLContext dslContext;

    /**
     * Keeps null as null, so an unset list is stored as NULL rather than as an empty array.
     */
    private static String[] array(List<String> values) {
        return values == null ? null : values.toArray(String[]::new);
    }

    /**
     * The returned list is a fixed-size view over the record's array; adding or removing elements
     * throws UnsupportedOperationException.
     */
    private static List<String> list(String[] values) {
        return values == null ? null : Arrays.asList(values);
    }

    /**
     * Overwrites every field, nulls included, so a profile missing a field clears that column; the
     * workspace id is never touched.
     */
    private static void copy(UkTenderOrganisation profile, UkTenderOrganisationRecord rec) {
        rec.setContractingAuthorities(array(profile.getContractingAuthorities()));
        rec.setCpvCodes(array(profile.getCpvCodes()));
        rec.setNoticeTypes(array(profile.getNoticeTypes()));
        rec.setSuitabilities(array(profile.getSuitabilities()));
        rec.setDeliveryRegions(array(profile.getDeliveryRegions()));
        rec.setLocalities(array(profile.getLocalities()));
        rec.setCountries(array(profile.getCountries()));
        rec.setBuyerTypes(array(profile.getBuyerTypes()));
        rec.setProcedureTypes(array(profile.getProcedureTypes()));
        // Minimum and maximum are copied as given, with no check that the minimum is not above the
        // maximum.
        rec.setEstimatedValueMin(profile.getEstimatedValueMin());
        rec.setEstimatedValueMax(profile.getEstimatedValueMax());
        rec.setEnabledFields(array(profile.getEnabledFields()));
        // The caller must set lastUpdated and updatedBy on the profile, because they are stored
        // exactly as given.
        rec.setLastUpdated(profile.getLastUpdated());
        rec.setUpdatedBy(profile.getUpdatedBy());
    }

    public boolean existsForWorkspace(int workspaceId) {
        return dslContext.fetchExists(UK_TENDER_ORGANISATION, UK_TENDER_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
    }

    public void create(UkTenderOrganisation profile, int workspaceId) {
        UkTenderOrganisationRecord rec = dslContext.newRecord(UK_TENDER_ORGANISATION);
        copy(profile, rec);
        // The workspace id is set after copy, since copy never writes it.
        rec.setWorkspaceId(workspaceId);
        // Inserts without checking for an existing row; callers decide between create and update
        // through existsForWorkspace.
        rec.store();
    }

    public void update(UkTenderOrganisation profile, int workspaceId) {
        // fetchOne gives null when the workspace has no profile and throws when more than one row
        // matches.
        UkTenderOrganisationRecord rec = dslContext.fetchOne(UK_TENDER_ORGANISATION, UK_TENDER_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
        // When no profile exists, the update does nothing and raises no error.
        if (rec != null) {
            copy(profile, rec);
            rec.store();
        }
    }

    /** The workspace's profile, or null when it has none. */
    public UkTenderOrganisation findByWorkspace(int workspaceId) {
        // Returns null, not an empty profile, for a workspace without one.
        UkTenderOrganisationRecord rec = dslContext.fetchOne(UK_TENDER_ORGANISATION, UK_TENDER_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
        if (rec == null) {
            return null;
        }
        UkTenderOrganisation profile = new UkTenderOrganisation();
        profile.setContractingAuthorities(list(rec.getContractingAuthorities()));
        profile.setCpvCodes(list(rec.getCpvCodes()));
        profile.setNoticeTypes(list(rec.getNoticeTypes()));
        profile.setSuitabilities(list(rec.getSuitabilities()));
        profile.setDeliveryRegions(list(rec.getDeliveryRegions()));
        profile.setLocalities(list(rec.getLocalities()));
        profile.setCountries(list(rec.getCountries()));
        profile.setBuyerTypes(list(rec.getBuyerTypes()));
        profile.setProcedureTypes(list(rec.getProcedureTypes()));
        profile.setEstimatedValueMin(rec.getEstimatedValueMin());
        profile.setEstimatedValueMax(rec.getEstimatedValueMax());
        profile.setEnabledFields(list(rec.getEnabledFields()));
        profile.setLastUpdated(rec.getLastUpdated());
        profile.setUpdatedBy(rec.getUpdatedBy());
        return profile;
    }
}
