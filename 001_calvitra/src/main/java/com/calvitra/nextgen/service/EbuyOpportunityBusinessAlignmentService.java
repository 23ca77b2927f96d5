/*
 * Computes an eBuy opportunity's alignment score from the workspace's eBuy profile and stores it.
 * The static calculate feeds a BusinessAlignmentUtils tally, one step per profile list compared
 * with its detail fields. The store and bulk-update methods fetch details by opportunity id, call
 * calculate and save the result. EbuyOpportunitySearchBusinessAlignmentService reuses calculate
 * for search rows.
 */
package com.calvitra.nextgen.service;

import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.repository.EbuyOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.util.BusinessAlignmentUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Scores eBuy opportunities against the workspace's eBuy profile (BusinessAlignmentUtils). */
@Service
@RequiredArgsConstructor
public class EbuyOpportunityBusinessAlignmentService {
    private final EbuyOpportunityBusinessAlignmentRepository repository;

    /** The score of the details against the profile; null without profile, details or criteria. */
    public static Integer calculate(OpportunityDetailsEbuyDTO d, EbuyOrganisation p) {
        if (d == null || p == null) {
            return null;
        }
        // NAICS goes through code() and every other criterion through text(); the contract vehicle
        // list is checked against both the vehicle and the vehicle name.
        return BusinessAlignmentUtils.tally()
                .text(p.getAgencies(), d.getDepartmentAgency())
                .text(p.getSubAgencies(), d.getSubTier())
                .text(p.getContractVehicles(), d.getContractVehicle(), d.getVehicleName())
                .text(p.getContractTypes(), d.getContractType())
                .code(p.getNaicsCodes(), d.getNaicsCode())
                .text(p.getCategories(), d.getCategory())
                .text(p.getDeliveries(), d.getDelivery())
                .score();
    }

    public void calculateAndStoreBusinessAlignment(int opportunityId, EbuyOrganisation profile) {
        // Missing details or a missing profile give a null score, which is saved as it is.
        repository.save(opportunityId, calculate(repository.findDetails(opportunityId), profile));
    }

    /** Rescores every eBuy opportunity of the workspace after its profile changed. */
    public void update(EbuyOrganisation profile, int workspaceId) {
        // Opportunities are rescored one at a time, each with its own fetch and save.
        repository.findOpportunityIds(workspaceId).forEach(id -> calculateAndStoreBusinessAlignment(id, profile));
    }
}
