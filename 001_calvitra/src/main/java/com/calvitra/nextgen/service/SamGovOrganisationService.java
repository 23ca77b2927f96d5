/*
 * Stores the single SAM.gov organisation profile kept for each workspace and keeps derived
 * business-alignment scores in step with it. saveProfile validates the profile, records which
 * properties are set and stamps the editor and time. It then creates or updates the row, depending
 * on whether the workspace already has one. After the write, both alignment services recompute
 * from the saved profile, and a user event and an activity entry record whether it was an add or
 * an update, all in one transaction that rolls back on any exception.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.SamGovOrganisationProperty;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Slf4j
public class SamGovOrganisationService implements BaseOrganisationProfileService<SamGovOrganisation> {

    private final SamGovOrganisationRepository organisationRepository;
    private final SamGovOpportunityBusinessAlignmentService businessAlignmentService;
    private final SamGovOpportunitySearchBusinessAlignmentService opportunitySearchBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SamGovOrganisation saveProfile(SamGovOrganisation profile) throws SQLException {
        // Validation runs before any context read or write, so an invalid profile changes nothing.
        validate(profile);

        // Enabled fields are computed before the write so that they are stored with the profile.
        profile.setEnabledFields(determineEnabledFields(profile));

        Context ctx = contextManagerService.getContext();
        Integer workspaceId = ctx.getWorkspaceId();
        profile.setLastUpdated(LocalDateTime.now());
        profile.setUpdatedBy(ctx.getUsername());

        // Existence is checked before the write, so isNew reflects the state before this call. It
        // chooses between insert and update and selects the event and activity code below.
        boolean isNew = !organisationRepository.existsForWorkspace(workspaceId);
        if (isNew) {
            organisationRepository.create(profile, workspaceId);
        } else {
            organisationRepository.update(profile, workspaceId);
        }

        // Both alignment updates run after the write and use the same profile object. Because
        // rollbackFor is Exception.class, a failure in either one also undoes the saved profile.
        businessAlignmentService.update(profile, workspaceId);

        // Recalculate search-based business alignment scores
        opportunitySearchBusinessAlignmentService.recalculateBusinessAlignmentScores(profile, workspaceId);

        IntercomEvents intercomEvent = isNew
                ? IntercomEvents.ADD_BUSINESS_ALIGNMENT_SAM_GOV
                : IntercomEvents.UPDATE_BUSINESS_ALIGNMENT_SAM_GOV;
        int analysisEvent = isNew
                ? 112
                : 113;

        intercomService.sendUserEvent(ctx.getUsername(), intercomEvent.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, ctx.getUsername(), null, null, null, analysisEvent);

        return profile;
    }

    @Override
    public SamGovOrganisation getProfile() throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return organisationRepository.findByWorkspace(workspaceId);
    }

    @Override
    public boolean profileExists(int workspaceId) {
        return organisationRepository.existsForWorkspace(workspaceId);
    }

    @Override
    public void validate(SamGovOrganisation profile) {
        Objects.requireNonNull(profile, "organisation must not be null");

        // A profile passes if any one of these nine values is non-empty. A list needs at least one
        // element and a string needs a non-whitespace character, so a profile with all nine null
        // or empty fails.
        boolean hasAtLeastOneField =
                isNotNullOrEmpty(profile.getDepartmentAgencies()) ||
                isNotNullOrEmpty(profile.getNaicsCodes()) ||
                isNotNullOrEmpty(profile.getClassificationCodes()) ||
                isNotNullOrEmpty(profile.getContractTypes()) ||
                isNotNullOrEmpty(profile.getSetAsides()) ||
                isNotNullOrEmpty(profile.getSubTiers()) ||
                isNotNullOrEmpty(profile.getOffices()) ||
                isNotNullOrEmpty(profile.getPlaceOfPerformance()) ||
                isNotNullOrEmpty(profile.getOfficeLocation());

        if (!hasAtLeastOneField) {
            throw new OrganisationValidationException("At least one field in organisation must be provided");
        }
    }

    private List<String> determineEnabledFields(SamGovOrganisation profile) {
        // Collects, by database column name, every SamGovOrganisationProperty whose value is
        // non-null. This filters on null only, whereas validate also treats empty lists and blank
        // strings as absent.
        return Arrays.stream(SamGovOrganisationProperty.values())
                .filter(prop -> prop.getValue(profile) != null)
                .map(SamGovOrganisationProperty::getDbColumnName)
                .collect(Collectors.toList());
    }

    private boolean isNotNullOrEmpty(List<String> list) {
        return list != null && !list.isEmpty();
    }

    private boolean isNotNullOrEmpty(String str) {
        // trim() makes a string of only whitespace count as empty.
        return str != null && !str.trim().isEmpty();
    }

}
