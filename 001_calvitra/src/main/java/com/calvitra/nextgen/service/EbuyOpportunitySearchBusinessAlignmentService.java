/*
 * Recomputes the eBuy alignment scores of a workspace's stored eBuy requests, using the same
 * calculation as tracked opportunities.
 */
package com.calvitra.nextgen.service;

import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.repository.OpportunitySearchBusinessAlignmentRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Scores every received eBuy request against a workspace's eBuy profile. */
@Service
@RequiredArgsConstructor
public class EbuyOpportunitySearchBusinessAlignmentService {
    private final OpportunitySearchBusinessAlignmentRepository repository;

    public void recalculateBusinessAlignmentScores(EbuyOrganisation profile, int workspaceId) {
        // The repository supplies each request and stores the score this function returns. Only
        // agency, sub-tier, contract vehicle and vehicle name are copied into the details, so the
        // other profile criteria meet unset detail fields.
        repository.replaceEbuyScores(workspaceId, request -> EbuyOpportunityBusinessAlignmentService.calculate(
                OpportunityDetailsEbuyDTO.builder()
                        .departmentAgency(request.getDepartmentAgency())
                        .subTier(request.getSubTier())
                        .contractVehicle(request.getContractVehicle())
                        .vehicleName(request.getVehicleName())
                        .build(), profile));
    }
}
