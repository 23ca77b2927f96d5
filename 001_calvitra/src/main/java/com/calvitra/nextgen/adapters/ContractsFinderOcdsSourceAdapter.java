/*
 * Connects the shared OCDS reading to the UK Contracts Finder service. It supplies the source and
 * the search and record URLs under the configured base URL. It also maps between ocids and the
 * notice ids that its record lookups and public pages use.
 */
package com.calvitra.nextgen.adapters;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Contracts Finder (UK): OCDS search at opportunity.datasource.ocds.contracts-finder.base-url.
 * Its ocids are "ocds-b5fd17-" + the notice id, and records and public pages go by notice id.
 */
@Component
public class ContractsFinderOcdsSourceAdapter extends AbstractOcdsSourceAdapter {
    private static final String OCID_PREFIX = "ocds-b5fd17-";
    private static final String PUBLIC_URL = "https://www.contractsfinder.service.gov.uk/Notice/";

    private final String baseUrl;

    public ContractsFinderOcdsSourceAdapter(ObjectMapper objectMapper,
                                            @Value("${opportunity.datasource.ocds.contracts-finder.base-url}") String baseUrl) {
        super(objectMapper);
        this.baseUrl = baseUrl;
    }

    @Override
    public OcdsDataSource getSource() {
        return OcdsDataSource.CONTRACTS_FINDER;
    }

    @Override
    protected UriComponentsBuilder releasePackagesUrl(String updatedFrom, String updatedTo) {
        // The window goes to publishedFrom and publishedTo, so for this source it filters on
        // publication time rather than update time.
        return UriComponentsBuilder.fromUriString(baseUrl).path("/Published/Notices/OCDS/Search")
                .queryParam("publishedFrom", updatedFrom).queryParam("publishedTo", updatedTo);
    }

    @Override
    protected String recordUrl(String lookupId) {
        // The notice id fills the path template and is percent-encoded.
        return UriComponentsBuilder.fromUriString(baseUrl).path("/Published/OCDS/Record/{noticeId}")
                .buildAndExpand(lookupId).encode().toUriString();
    }

    /** The notice id in the ocid; none for an ocid of another prefix. */
    @Override
    public String getRecordLookupId(OpportunitySearchOcdsRelease release) {
        String ocid = release.getOcid();
        // E.g. ocds-b5fd17-abc gives abc; an ocid with another prefix, or no ocid, gives null,
        // which the interface reads as no record to fetch.
        return ocid != null && ocid.startsWith(OCID_PREFIX) ? ocid.substring(OCID_PREFIX.length()) : null;
    }

    @Override
    public String getPublicRecordURL(String ocid) {
        // An ocid without the prefix is appended whole.
        return PUBLIC_URL + (ocid.startsWith(OCID_PREFIX) ? ocid.substring(OCID_PREFIX.length()) : ocid);
    }
}
