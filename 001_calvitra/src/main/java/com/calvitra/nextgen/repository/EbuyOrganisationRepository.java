/*
 * Maps each workspace's eBuy profile between the EbuyOrganisation DTO and its ebuy_organisation
 * row using jOOQ records. Writes go through copy, which turns every list into a String array
 * column. findByWorkspace turns the arrays back into lists, so both directions must be edited
 * together when a field is added.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.EBUY_ORGANISATION;

import com.calvitra.documentstore.db.tables.records.EbuyOrganisationRecord;
import com.calvitra.nextgen.dto.EbuyOrganisation;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The eBuy business-alignment profile of each workspace (at most one). */
@Repository
@RequiredArgsConstructor
public class EbuyOrganisationRepository {
    private final DSLContext dslContext;

    /**
     * Keeps null distinct from an empty list, so a missing list is stored as SQL NULL rather than
     * as an empty array.
     */
    private static String[] array(List<String> values) {
        return values == null ? null : values.toArray(String[]::new);
    }

    /**
     * The returned list is fixed-size and backed by the record's array, so adding to or removing
     * from it throws UnsupportedOperationException.
     */
    private static List<String> list(String[] values) {
        return values == null ? null : Arrays.asList(values);
    }

    /**
     * Copies every profile field except the workspace id. A null list or value overwrites the
     * stored column with NULL, so update is a full replace rather than a patch.
     */
    private static void copy(EbuyOrganisation profile, EbuyOrganisationRecord rec) {
        rec.setAgencies(array(profile.getAgencies()));
        rec.setContractVehicles(array(profile.getContractVehicles()));
        rec.setContractTypes(array(profile.getContractTypes()));
        rec.setNaicsCodes(array(profile.getNaicsCodes()));
        rec.setCategories(array(profile.getCategories()));
        rec.setSubAgencies(array(profile.getSubAgencies()));
        rec.setDeliveries(array(profile.getDeliveries()));
        rec.setEnabledFields(array(profile.getEnabledFields()));
        rec.setLastUpdated(profile.getLastUpdated());
        rec.setUpdatedBy(profile.getUpdatedBy());
    }

    public boolean existsForWorkspace(int workspaceId) {
        return dslContext.fetchExists(EBUY_ORGANISATION, EBUY_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
    }

    public void create(EbuyOrganisation profile, int workspaceId) {
        EbuyOrganisationRecord rec = dslContext.newRecord(EBUY_ORGANISATION);
        copy(profile, rec);
        // The workspace id is set after copy because copy never touches it.
        rec.setWorkspaceId(workspaceId);
        // store on a record from newRecord issues an INSERT. Nothing here checks for an existing
        // profile, so callers choose between create and update, for instance with
        // existsForWorkspace.
        rec.store();
    }

    public void update(EbuyOrganisation profile, int workspaceId) {
        // Loads the existing row so that store issues an UPDATE of it. With no profile, nothing is
        // written and no error is raised.
        EbuyOrganisationRecord rec = dslContext.fetchOne(EBUY_ORGANISATION, EBUY_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
        if (rec != null) {
            copy(profile, rec);
            rec.store();
        }
    }

    /** The workspace's profile, or null when it has none. */
    public EbuyOrganisation findByWorkspace(int workspaceId) {
        // fetchOne throws jOOQ's TooManyRowsException when more than one row matches, so reads
        // depend on the one-profile-per-workspace rule.
        EbuyOrganisationRecord rec = dslContext.fetchOne(EBUY_ORGANISATION, EBUY_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
        if (rec == null) {
            return null;
        }
        EbuyOrganisation profile = new EbuyOrganisation();
        profile.setAgencies(list(rec.getAgencies()));
        profile.setContractVehicles(list(rec.getContractVehicles()));
        profile.setContractTypes(list(rec.getContractTypes()));
        profile.setNaicsCodes(list(rec.getNaicsCodes()));
        profile.setCategories(list(rec.getCategories()));
        profile.setSubAgencies(list(rec.getSubAgencies()));
        profile.setDeliveries(list(rec.getDeliveries()));
        profile.setEnabledFields(list(rec.getEnabledFields()));
        profile.setLastUpdated(rec.getLastUpdated());
        profile.setUpdatedBy(rec.getUpdatedBy());
        return profile;
    }
}
