/*
 * Handles requests whose status is one of four ending words, with both spellings of cancelled. It
 * writes only the status, keyed by request id and workspace, and leaves the request's other fields
 * alone.
 */
package com.calvitra.ebuy.parsing;

import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** A request that has ended: only its status for the workspace changes. */
@Component
@RequiredArgsConstructor
public class ClosedEbuyRequestParser implements EbuyRequestParser {

    private final OpportunitySearchEbuyRepository repository;

    @Override
    public Set<String> getStatuses() {
        // Lower case, because the factory trims and lower-cases a status before looking it up
        // here.
        return Set.of("closed", "cancelled", "canceled", "awarded");
    }

    @Override
    public void process(final EbuyParsedRequest request) {
        repository.upsertStatus(request.getRequestId(), request.getWorkspaceId(), request.getStatus());
    }
}
