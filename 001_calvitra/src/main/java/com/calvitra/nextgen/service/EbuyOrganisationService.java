/*
 * Saves and reads the eBuy business-alignment profile of the workspace taken from the current
 * context. Saving runs in order: validate, record which properties are set, stamp the time and
 * user, then create or update depending on whether the workspace already has a profile. It then
 * refreshes opportunity alignments and search alignment scores, sends an Intercom event and logs
 * workspace activity. All saving steps share one transaction that is rolled back on any exception.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EbuyOrganisationProperty;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class EbuyOrganisationService implements BaseOrganisationProfileService<EbuyOrganisation> {

    private final EbuyOrganisationRepository organisationRepository;
    private final EbuyOpportunityBusinessAlignmentService ebuyOpportunityBusinessAlignmentService;
    private final EbuyOpportunitySearchBusinessAlignmentService ebuyOpportunitySearchBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public EbuyOrganisation saveProfile(EbuyOrganisation profile) throws SQLException {
        // Validation runs first, so a null profile fails with the "must not be null" message
        // before any getter is called on it.
        validate(profile);
        // Stores the database column names of every property whose value is non-null; an empty
        // list still counts as enabled here, even though validate ignores empty lists.
        profile.setEnabledFields(determineEnabledFields(profile));

        Context ctx = contextManagerService.getContext();
        var workspaceId = ctx.getWorkspaceId();
        profile.setLastUpdated(LocalDateTime.now());
        profile.setUpdatedBy(ctx.getUsername());

        // The existence check is made before the write because isNew is reused below to pick the
        // Intercom event and the activity code.
        boolean isNew = !organisationRepository.existsForWorkspace(workspaceId);
        if (isNew) {
            organisationRepository.create(profile, workspaceId);
        } else {
            organisationRepository.update(profile, workspaceId);
        }

        // Update opportunity alignments
        ebuyOpportunityBusinessAlignmentService.update(profile, workspaceId);
        // Both alignment refreshes run after the profile is written and inside the same
        // transaction, so a failure in either rolls back the profile save.
        ebuyOpportunitySearchBusinessAlignmentService.recalculateBusinessAlignmentScores(profile, workspaceId);

        // Send intercom event and log workspace activity
        IntercomEvents intercomEvent = isNew ? IntercomEvents.ADD_BUSINESS_ALIGNMENT_EBUY
                : IntercomEvents.UPDATE_BUSINESS_ALIGNMENT_EBUY;
        // Create logs activity code 135 and update logs 133.
        int analysisEvent = isNew ? 135 : 133;

        intercomService.sendUserEvent(ctx.getUsername(), intercomEvent.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, ctx.getUsername(), null, null, null, analysisEvent);

        return profile;
    }

    @Override
    public EbuyOrganisation getProfile() throws SQLException {
        // Unlike profileExists, this reads the workspace from the context rather than taking it as
        // an argument.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return organisationRepository.findByWorkspace(workspaceId);
    }

    @Override
    public boolean profileExists(int workspaceId) {
        return organisationRepository.existsForWorkspace(workspaceId);
    }

    @Override
    public void validate(EbuyOrganisation profile) {
        Objects.requireNonNull(profile, "organisation must not be null");
        // Passes if any one of the seven lists has an element; for example, agencies = [] with all
        // others null fails, while naicsCodes = ["x"] alone passes.
        boolean hasAtLeastOneField = isNotNullOrEmpty(profile.getAgencies())
                || isNotNullOrEmpty(profile.getContractVehicles())
                || isNotNullOrEmpty(profile.getContractTypes())
                || isNotNullOrEmpty(profile.getNaicsCodes())
                || isNotNullOrEmpty(profile.getCategories())
                || isNotNullOrEmpty(profile.getSubAgencies())
                || isNotNullOrEmpty(profile.getDeliveries());
        if (!hasAtLeastOneField) {
            throw new OrganisationValidationException("At least one field in organisation must be provided");
        }
    }

    /**
     * The result follows the declaration order of EbuyOrganisationProperty.
     */
    private List<String> determineEnabledFields(EbuyOrganisation profile) {
        return Arrays.stream(EbuyOrganisationProperty.values())
                .filter(prop -> prop.getValue(profile) != null)
                .map(EbuyOrganisationProperty::getDbColumnName)
                .collect(Collectors.toList());
    }

    private boolean isNotNullOrEmpty(List<String> list) {
        return list != null && !list.isEmpty();
    }
}
