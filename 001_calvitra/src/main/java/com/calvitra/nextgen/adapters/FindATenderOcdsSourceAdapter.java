/*
 * Connects the shared OCDS reading to the UK Find a Tender service by building its release and
 * record URLs under the configured base URL. It uses the ocid itself both as the record lookup id
 * and as the public page key.
 */
package com.calvitra.nextgen.adapters;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/** Find a Tender (UK): OCDS API 1.0 at opportunity.datasource.ocds.find-a-tender.base-url; records by ocid. */
@Component
public class FindATenderOcdsSourceAdapter extends AbstractOcdsSourceAdapter {
    private static final String PUBLIC_URL = "https://www.find-tender.service.gov.uk/Procurement/";

    private final String baseUrl;

    public FindATenderOcdsSourceAdapter(ObjectMapper objectMapper,
                                        @Value("${opportunity.datasource.ocds.find-a-tender.base-url}") String baseUrl) {
        super(objectMapper);
        this.baseUrl = baseUrl;
    }

    @Override
    public OcdsDataSource getSource() {
        return OcdsDataSource.FIND_A_TENDER;
    }

    @Override
    protected UriComponentsBuilder releasePackagesUrl(String updatedFrom, String updatedTo) {
        // For this source the window filters on update time through updatedFrom and updatedTo.
        return UriComponentsBuilder.fromUriString(baseUrl).path("/api/1.0/ocdsReleasePackages")
                .queryParam("updatedFrom", updatedFrom).queryParam("updatedTo", updatedTo);
    }

    @Override
    protected String recordUrl(String lookupId) {
        // The ocid fills the path template and is percent-encoded.
        return UriComponentsBuilder.fromUriString(baseUrl).path("/api/1.0/ocdsRecordPackages/{ocid}")
                .buildAndExpand(lookupId).encode().toUriString();
    }

    @Override
    public String getRecordLookupId(OpportunitySearchOcdsRelease release) {
        // A release that had no ocid gives null, meaning no record to fetch.
        return release.getOcid();
    }

    @Override
    public String getPublicRecordURL(String ocid) {
        // The ocid is appended as it is, without encoding.
        return PUBLIC_URL + ocid;
    }
}
