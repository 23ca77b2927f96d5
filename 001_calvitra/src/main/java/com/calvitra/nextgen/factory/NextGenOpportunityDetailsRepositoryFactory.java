/*
 * Spring component that holds the four opportunity-details repositories and returns one of them
 * per call; it keeps no other state.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.repository.OpportunityDetailsManualRepository;
import com.calvitra.nextgen.repository.OpportunityDetailsOcdsRepository;
import com.calvitra.nextgen.repository.OpportunityDetailsRepository;
import com.calvitra.nextgen.repository.OpportunityDetailsSamGovRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Picks the opportunity-details repository of a (type, source) pair, as NextGenOpportunityServiceFactory. */
@Component
@RequiredArgsConstructor
public class NextGenOpportunityDetailsRepositoryFactory {
    private final OpportunityDetailsManualRepository manualRepository;
    private final OpportunityDetailsSamGovRepository samGovRepository;
    private final OpportunityDetailsOcdsRepository ocdsRepository;
    private final OpportunityDetailsEbuyRepository ebuyRepository;

    public OpportunityDetailsRepository getNextGenEntityRepository(EntityTypes type, EntitySource source) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // EntityTypes constant fails compilation here until it is handled; a null type throws
        // NullPointerException.
        return switch (type) {
            case SIMPLE -> manualRepository;
            case OCDS -> ocdsRepository;
            // Only here does the source matter: (US_GOV_CON, EBUY) gives eBuy, while SAM_GOV,
            // MANUAL or a null source give SAM.gov.
            case US_GOV_CON -> source == EntitySource.EBUY ? ebuyRepository : samGovRepository;
        };
    }
}
