/*
 * Converts a workspace's SAM.gov profile between the DTO, which uses lists, and the jOOQ record,
 * which stores arrays. create inserts a new row, update rewrites the existing row or does nothing
 * when there is none, and findByWorkspace rebuilds the DTO. Neither create nor update checks for
 * an existing row, so callers use existsForWorkspace to choose between them.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.SAM_GOV_ORGANISATION;

import com.calvitra.documentstore.db.tables.records.SamGovOrganisationRecord;
import com.calvitra.nextgen.dto.SamGovOrganisation;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The SAM.gov business-alignment profile of each workspace (at most one). */
@Repository
@RequiredArgsConstructor
public class SamGovOrganisationRepository {
    private final DSLContext dslContext;

    private static String[] array(List<String> values) {
        // Keeps null as null rather than turning it into an empty array, so an unset field stays
        // NULL in its column.
        return values == null ? null : values.toArray(String[]::new);
    }

    private static List<String> list(String[] values) {
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to or
        // remove from the returned lists.
        return values == null ? null : Arrays.asList(values);
    }

    /**
     * Writes every profile field, nulls included, so a partial profile clears the omitted columns;
     * the workspace id is left alone.
     */
    private static void copy(SamGovOrganisation profile, SamGovOrganisationRecord rec) {
        rec.setDepartmentAgencies(array(profile.getDepartmentAgencies()));
        rec.setNaicsCodes(array(profile.getNaicsCodes()));
        rec.setClassificationCodes(array(profile.getClassificationCodes()));
        rec.setContractTypes(array(profile.getContractTypes()));
        rec.setSetAsides(array(profile.getSetAsides()));
        rec.setSubTiers(array(profile.getSubTiers()));
        rec.setOffices(array(profile.getOffices()));
        rec.setPlaceOfPerformance(profile.getPlaceOfPerformance());
        rec.setOfficeLocation(profile.getOfficeLocation());
        rec.setEnabledFields(array(profile.getEnabledFields()));
        // lastUpdated and updatedBy are taken from the profile as given; nothing here stamps them.
        rec.setLastUpdated(profile.getLastUpdated());
        rec.setUpdatedBy(profile.getUpdatedBy());
    }

    public boolean existsForWorkspace(int workspaceId) {
        return dslContext.fetchExists(SAM_GOV_ORGANISATION, SAM_GOV_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
    }

    public void create(SamGovOrganisation profile, int workspaceId) {
        // Runs an INSERT through store() without looking for an existing row for the workspace.
        SamGovOrganisationRecord rec = dslContext.newRecord(SAM_GOV_ORGANISATION);
        copy(profile, rec);
        rec.setWorkspaceId(workspaceId);
        rec.store();
    }

    public void update(SamGovOrganisation profile, int workspaceId) {
        // fetchOne throws when more than one row matches and gives null when none does.
        SamGovOrganisationRecord rec = dslContext.fetchOne(SAM_GOV_ORGANISATION, SAM_GOV_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
        // When the workspace has no profile, the update is skipped without any error.
        if (rec != null) {
            copy(profile, rec);
            rec.store();
        }
    }

    /** The workspace's profile, or null when it has none. */
    public SamGovOrganisation findByWorkspace(int workspaceId) {
        // Uses the same lookup as update; a missing profile returns null, not an empty profile.
        SamGovOrganisationRecord rec = dslContext.fetchOne(SAM_GOV_ORGANISATION, SAM_GOV_ORGANISATION.WORKSPACE_ID.eq(workspaceId));
        if (rec == null) {
            return null;
        }
        SamGovOrganisation profile = new SamGovOrganisation();
        profile.setDepartmentAgencies(list(rec.getDepartmentAgencies()));
        profile.setNaicsCodes(list(rec.getNaicsCodes()));
        profile.setClassificationCodes(list(rec.getClassificationCodes()));
        profile.setContractTypes(list(rec.getContractTypes()));
        profile.setSetAsides(list(rec.getSetAsides()));
        profile.setSubTiers(list(rec.getSubTiers()));
        profile.setOffices(list(rec.getOffices()));
        profile.setPlaceOfPerformance(rec.getPlaceOfPerformance());
        profile.setOfficeLocation(rec.getOfficeLocation());
        profile.setEnabledFields(list(rec.getEnabledFields()));
        profile.setLastUpdated(rec.getLastUpdated());
        profile.setUpdatedBy(rec.getUpdatedBy());
        return profile;
    }
}
