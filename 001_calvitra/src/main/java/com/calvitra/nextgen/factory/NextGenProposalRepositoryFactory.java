/*
 * Spring component that returns one of its four injected proposal-details repositories per call,
 * using the same (type, source) rule as the opportunity-details factory.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.repository.ProposalDetailsEbuyRepository;
import com.calvitra.nextgen.repository.ProposalDetailsManualRepository;
import com.calvitra.nextgen.repository.ProposalDetailsOcdsRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalDetailsSamGovRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Picks the proposal-details repository of a (type, source) pair. Callers pass either the
 * handler's source or the opportunity's stored one (MANUAL for hand-made SAM.gov and OCDS
 * entries), so only EBUY changes the choice within a type.
 */
@Component
@RequiredArgsConstructor
public class NextGenProposalRepositoryFactory {
    private final ProposalDetailsManualRepository manualRepository;
    private final ProposalDetailsSamGovRepository samGovRepository;
    private final ProposalDetailsOcdsRepository ocdsRepository;
    private final ProposalDetailsEbuyRepository ebuyRepository;

    public ProposalDetailsRepository getNextGenEntityRepository(EntityTypes type, EntitySource source) {
        // Switch expression without a default: every EntityTypes constant needs a case or
        // compilation fails, and a null type throws NullPointerException.
        return switch (type) {
            case SIMPLE -> manualRepository;
            case OCDS -> ocdsRepository;
            // For example, (US_GOV_CON, MANUAL) yields the SAM.gov repository and (US_GOV_CON,
            // EBUY) the eBuy one; a null source also yields SAM.gov.
            case US_GOV_CON -> source == EntitySource.EBUY ? ebuyRepository : samGovRepository;
        };
    }
}
