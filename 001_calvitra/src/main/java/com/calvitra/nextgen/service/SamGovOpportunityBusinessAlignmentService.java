/*
 * Scores one SAM.gov opportunity against a workspace's SAM.gov profile and stores the result.
 * calculate feeds nine profile-versus-opportunity criteria into a BusinessAlignmentUtils tally and
 * returns its score. calculateAndStoreBusinessAlignment loads an opportunity's details, scores
 * them and saves the score, and update repeats that for every opportunity id of a workspace.
 * calculate is static, so other services such as the search scorer can use it without this bean.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.repository.SamGovOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.util.BusinessAlignmentUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Scores SAM.gov opportunities against the workspace's SAM.gov profile (BusinessAlignmentUtils). */
@Service
@RequiredArgsConstructor
public class SamGovOpportunityBusinessAlignmentService {
    private final SamGovOpportunityBusinessAlignmentRepository repository;

    /** The score of the details against the profile; null without profile, details or criteria. */
    public static Integer calculate(OpportunityDetailsSamGovDTO d, SamGovOrganisation p) {
        // A missing side ends the scoring early with null, and calculateAndStoreBusinessAlignment
        // then saves that null, for instance when findDetails finds no details.
        if (d == null || p == null) {
            return null;
        }
        return BusinessAlignmentUtils.tally()
                .text(p.getDepartmentAgencies(), d.getDepartmentAgency())
                .text(p.getSubTiers(), d.getSubTier())
                .text(p.getOffices(), d.getOffice())
                .code(p.getNaicsCodes(), d.getNaicsCode())
                .code(p.getClassificationCodes(), d.getClassificationCode())
                .text(p.getContractTypes(), d.getType())
                .text(p.getSetAsides(), d.getSetAside())
                .text(p.getPlaceOfPerformance(), d.getPopCity(), d.getPopState(), d.getPopCountry())
                .text(p.getOfficeLocation(), d.getCity(), d.getState(), d.getCountryCode())
                .score();
    }

    public void calculateAndStoreBusinessAlignment(int opportunityId, SamGovOrganisation profile) {
        repository.save(opportunityId, calculate(repository.findDetails(opportunityId), profile));
    }

    /** Rescores every SAM.gov opportunity of the workspace after its profile changed. */
    public void update(SamGovOrganisation profile, int workspaceId) {
        // Each id is loaded, scored and saved on its own with the same profile, so n opportunities
        // cost n detail reads and n saves.
        repository.findOpportunityIds(workspaceId).forEach(id -> calculateAndStoreBusinessAlignment(id, profile));
    }
}
