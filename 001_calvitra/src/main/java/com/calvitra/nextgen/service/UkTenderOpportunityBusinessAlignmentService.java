/*
 * Scores one OCDS opportunity against a workspace's UK-tender profile and stores the result.
 * calculate joins the main and additional CPV codes into one list, then feeds ten criteria,
 * including an estimated-value range, into a BusinessAlignmentUtils tally.
 * calculateAndStoreBusinessAlignment and update load details by id, then score and save them one
 * opportunity at a time. calculate is static and also gives the search scorer its total.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.repository.UkTenderOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.util.BusinessAlignmentUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Scores OCDS opportunities against the workspace's UK-tender profile (BusinessAlignmentUtils). */
@Service
@RequiredArgsConstructor
public class UkTenderOpportunityBusinessAlignmentService {
    private final UkTenderOpportunityBusinessAlignmentRepository repository;

    /**
     * Turns a null array into an empty one, so List.of and the varargs tally calls below never
     * receive a null array.
     */
    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    /** The score of the details against the profile; null without profile, details or criteria. */
    public static Integer calculate(OpportunityDetailsOcdsDTO d, UkTenderOrganisation p) {
        if (d == null || p == null) {
            return null;
        }
        // List.of rejects null elements, so the additional codes must not contain null. Copying
        // them into an ArrayList lets the main code be appended. Example: additional {A, B} and
        // main C give [A, B, C].
        List<String> cpvCodes = new ArrayList<>(List.of(orEmpty(d.getAdditionalCpvCodes())));
        // add accepts null, so a missing main code becomes a null entry at the end of the list.
        cpvCodes.add(d.getCpvCode());
        return BusinessAlignmentUtils.tally()
                .text(p.getContractingAuthorities(), d.getBuyerName())
                .code(p.getCpvCodes(), cpvCodes.toArray(String[]::new))
                .text(p.getNoticeTypes(), d.getNoticeType())
                .text(p.getSuitabilities(), orEmpty(d.getSuitability()))
                .text(p.getDeliveryRegions(), orEmpty(d.getDeliveryRegion()))
                .text(p.getLocalities(), d.getBuyerLocality())
                .text(p.getCountries(), d.getBuyerCountry())
                .text(p.getBuyerTypes(), d.getBuyerType())
                .text(p.getProcedureTypes(), d.getProcedureType())
                .range(p.getEstimatedValueMin(), p.getEstimatedValueMax(), d.getEstimatedValue())
                .score();
    }

    public void calculateAndStoreBusinessAlignment(int opportunityId, UkTenderOrganisation profile) {
        repository.save(opportunityId, calculate(repository.findDetails(opportunityId), profile));
    }

    /** Rescores every OCDS opportunity of the workspace after its profile changed. */
    public void update(UkTenderOrganisation profile, int workspaceId) {
        // Each id is scored and saved on its own with the same profile, one detail read and one
        // save per opportunity.
        repository.findOpportunityIds(workspaceId).forEach(id -> calculateAndStoreBusinessAlignment(id, profile));
    }
}
