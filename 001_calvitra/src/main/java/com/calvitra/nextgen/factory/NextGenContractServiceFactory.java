/*
 * Spring component that hands out the one contract service it holds.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
import com.calvitra.nextgen.service.ContractService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Picks the contract service of a kind; only US government (SAM.gov) contracts have one. */
@Component
@RequiredArgsConstructor
public class NextGenContractServiceFactory {
    private final ContractDetailsSamGovService contractDetailsSamGovService;

    public ContractService getNextGenContractService(EntityTypes type) {
        // Any other kind, such as OCDS, or a null type falls through to the exception, whose
        // message names the type.
        if (type == EntityTypes.US_GOV_CON) {
            return contractDetailsSamGovService;
        }
        throw new IllegalArgumentException("No contract service for type " + type);
    }
}
