/*
 * Lets callers remove an opportunity's source-specific details by opportunity id without knowing
 * the source.
 */
package com.calvitra.nextgen.repository;

/** Source-specific details of an opportunity, chosen by NextGenOpportunityDetailsRepositoryFactory. */
public interface OpportunityDetailsRepository {
    void deleteByOpportunityId(int opportunityId);
}
