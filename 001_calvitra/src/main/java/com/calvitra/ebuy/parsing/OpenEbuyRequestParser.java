/*
 * Handles new, open, modified and amended requests. It writes the whole parsed request and then
 * its status for the workspace, both through the repository's upsert methods.
 */
package com.calvitra.ebuy.parsing;

import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** A new or changed request: its search row is added or brought up to date, with its status. */
@Component
@RequiredArgsConstructor
public class OpenEbuyRequestParser implements EbuyRequestParser {

    private final OpportunitySearchEbuyRepository repository;

    @Override
    public Set<String> getStatuses() {
        return Set.of("open", "new", "modified", "amended");
    }

    @Override
    public void process(final EbuyParsedRequest request) {
        // The request row is written before its status.
        repository.upsertRequest(request);
        repository.upsertStatus(request.getRequestId(), request.getWorkspaceId(), request.getStatus());
    }
}
