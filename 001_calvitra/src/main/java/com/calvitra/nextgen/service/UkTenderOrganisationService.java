/*
 * Stores a workspace's UK tender matching profile and keeps the alignment data that depends on it
 * in step. saveProfile rejects a profile with no criteria, records which properties are filled in,
 * and stamps the current user and time. It then creates or updates the single row for the
 * workspace taken from the request context. After the write it refreshes opportunity alignment and
 * search alignment scores, then sends an Intercom event and logs a workspace activity, each chosen
 * by whether the profile was new. getProfile and profileExists read that same per-workspace row.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.UkTenderOrganisationProperty;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;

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

@Slf4j
@Service
@RequiredArgsConstructor
public class UkTenderOrganisationService implements BaseOrganisationProfileService<UkTenderOrganisation> {

    private final UkTenderOrganisationRepository organisationRepository;
    private final UkTenderOpportunityBusinessAlignmentService ukTenderOpportunityBusinessAlignmentService;
    private final UkTenderOpportunitySearchBusinessAlignmentService ukTenderOpportunitySearchBusinessAlignmentService;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;

    /**
     * rollbackFor = Exception.class makes Spring roll back on checked exceptions such as
     * SQLException too, so an exception thrown by any later step also undoes the profile write.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UkTenderOrganisation saveProfile(UkTenderOrganisation organisation) throws SQLException {
        // Validation runs first, so an empty profile throws before anything is stamped or written.
        validate(organisation);
        organisation.setEnabledFields(determineEnabledFields(organisation));
        var context = contextManagerService.getContext();
        var workspaceId = context.getWorkspaceId();
        organisation.setLastUpdated(LocalDateTime.now());
        organisation.setUpdatedBy(context.getUsername());
        // The existence check runs once, before the write, and its result is reused below to pick
        // the event and activity code, so the create/update branch and the reported event agree.
        var isNew = !organisationRepository.existsForWorkspace(workspaceId);
        if (isNew) {
            organisationRepository.create(organisation, workspaceId);
        } else {
            organisationRepository.update(organisation, workspaceId);
        }
        // Both alignment refreshes run after the save and receive the same in-memory object, so
        // they see the new enabledFields, timestamp and user.
        ukTenderOpportunityBusinessAlignmentService.update(organisation, workspaceId);
        ukTenderOpportunitySearchBusinessAlignmentService.recalculateBusinessAlignmentScores(organisation, workspaceId);
        var intercomEvent = isNew ? IntercomEvents.ADD_BUSINESS_ALIGNMENT_UK_TENDER :
            IntercomEvents.UPDATE_BUSINESS_ALIGNMENT_UK_TENDER;
        // Different activity codes are logged for a first save and a later one; the numbers are
        // passed to logWorkspaceActivity unchanged.
        int analysisEvent = isNew ? 136 : 134;
        intercomService.sendUserEvent(context.getUsername(), intercomEvent.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, context.getUsername(),
            null, null, null, analysisEvent);
        return organisation;
    }

    @Override
    public UkTenderOrganisation getProfile() throws SQLException {
        var context = contextManagerService.getContext();
        var workspaceId = context.getWorkspaceId();
        return organisationRepository.findByWorkspace(workspaceId);
    }

    @Override
    public boolean profileExists(int workspaceId) {
        return organisationRepository.existsForWorkspace(workspaceId);
    }

    @Override
    public void validate(UkTenderOrganisation organisation) {
        Objects.requireNonNull(organisation, "organisation must not be null");
        // Lists count only when non-null and non-empty, while the two estimated values count when
        // merely non-null. A profile with only estimatedValueMin = 0 therefore passes.
        boolean hasAtLeastOneField = isNotNullOrEmpty(organisation.getContractingAuthorities()) ||
            isNotNullOrEmpty(organisation.getCpvCodes()) ||
            isNotNullOrEmpty(organisation.getNoticeTypes()) ||
            isNotNullOrEmpty(organisation.getSuitabilities()) ||
            isNotNullOrEmpty(organisation.getDeliveryRegions()) ||
            isNotNullOrEmpty(organisation.getLocalities()) ||
            isNotNullOrEmpty(organisation.getCountries()) ||
            isNotNullOrEmpty(organisation.getBuyerTypes()) ||
            isNotNullOrEmpty(organisation.getProcedureTypes()) ||
            organisation.getEstimatedValueMin() != null ||
            organisation.getEstimatedValueMax() != null;
        if (!hasAtLeastOneField) {
            throw new OrganisationValidationException("At least one field in organisation must be provided");
        }
    }

    /**
     * Builds DB column names for properties whose value is non-null; an empty list still counts,
     * because only null is filtered out. ESTIMATED_VALUE_MAX never contributes its own column.
     * Instead, when only the max is set, the MIN column is appended. Min null with max 50000
     * yields the MIN column from the append; min 100 with max 50000 yields it once, from the
     * stream.
     */
    private List<String> determineEnabledFields(UkTenderOrganisation organisation) {
        List<String> fields = Arrays.stream(UkTenderOrganisationProperty.values())
            .filter(prop -> prop != UkTenderOrganisationProperty.ESTIMATED_VALUE_MAX)
            .filter(prop -> prop.getValue(organisation) != null)
            .map(UkTenderOrganisationProperty::getDbColumnName)
            .collect(Collectors.toList());
        if (organisation.getEstimatedValueMin() == null && organisation.getEstimatedValueMax() != null) {
            fields.add(UkTenderOrganisationProperty.ESTIMATED_VALUE_MIN.getDbColumnName());
        }
        return fields;
    }

    private boolean isNotNullOrEmpty(List<String> list) {
        return list != null && !list.isEmpty();
    }
}
