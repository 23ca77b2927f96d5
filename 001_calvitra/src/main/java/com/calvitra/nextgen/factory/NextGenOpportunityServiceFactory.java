/*
 * Spring component that returns one of its four injected services per call and holds no other
 * state. Because the return type is a wildcard, callers see NextGenOpportunityService<?> and must
 * not rely on its type argument.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.ebuy.service.OpportunityDetailsEbuyService;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.service.NextGenOpportunityService;
import com.calvitra.nextgen.service.OpportunityDetailsOcdsService;
import com.calvitra.nextgen.service.OpportunityDetailsSamGovService;
import com.calvitra.nextgen.service.OpportunityManualService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Picks the opportunity service of a (type, source) pair: SIMPLE is manual, OCDS is the UK-tender
 * service, US_GOV_CON is eBuy when the source is EBUY and SAM.gov otherwise.
 */
@Component
@RequiredArgsConstructor
public class NextGenOpportunityServiceFactory {
    private final OpportunityManualService opportunityManualService;
    private final OpportunityDetailsSamGovService opportunityDetailsSamGovService;
    private final OpportunityDetailsOcdsService opportunityDetailsOcdsService;
    private final OpportunityDetailsEbuyService opportunityDetailsEbuyService;

    public NextGenOpportunityService<?> getNextGenEntityService(EntityTypes type, EntitySource source) {
        // Exhaustive switch expression: a new EntityTypes constant stops compilation here until a
        // case is added, and a null type throws NullPointerException.
        return switch (type) {
            case SIMPLE -> opportunityManualService;
            case OCDS -> opportunityDetailsOcdsService;
            // Only EBUY picks eBuy; a SAM_GOV, MANUAL, FIND_A_TENDER or null source all give the
            // SAM.gov service.
            case US_GOV_CON -> source == EntitySource.EBUY ? opportunityDetailsEbuyService : opportunityDetailsSamGovService;
        };
    }
}
