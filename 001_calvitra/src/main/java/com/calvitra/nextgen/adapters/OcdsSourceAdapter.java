/*
 * Describes one OCDS publisher to its callers. buildReleasePackagesUrl and fetchReleasePage walk
 * release pages by cursor. getRecordLookupId and fetchRecord load each release's full record, and
 * synthesizeRecordFromRelease covers releases whose record cannot be loaded.
 */
package com.calvitra.nextgen.adapters;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.calvitra.nextgen.domain.OcdsRecordResponse;
import com.calvitra.nextgen.domain.OcdsReleasesPageResponse;
import com.calvitra.nextgen.exception.OpportunityException;

import java.time.OffsetDateTime;

/** Reads one OCDS publisher: release pages by update time, records by id, and public links. */
public interface OcdsSourceAdapter {
    OcdsDataSource getSource();

    /** URL of the page of release packages updated in [from, to], after the cursor (null: first page). */
    String buildReleasePackagesUrl(OffsetDateTime updatedFrom, OffsetDateTime updatedTo, String cursor);

    /**
     * The response carries the page's releases and the cursor to hand back to
     * buildReleasePackagesUrl for the next page.
     */
    OcdsReleasesPageResponse fetchReleasePage(String url) throws OpportunityException;

    /** Id to fetch the release's record by; null or blank when the publisher has none. */
    String getRecordLookupId(OpportunitySearchOcdsRelease release);

    /**
     * Takes the id that getRecordLookupId returned.
     */
    OcdsRecordResponse fetchRecord(String lookupId) throws OpportunityException;

    /** A record built from the release alone, for when the record cannot be fetched. */
    OpportunitySearchOcdsRecord synthesizeRecordFromRelease(OcdsDataSource source, OpportunitySearchOcdsRelease release);

    /** The publisher's public page of the tender. */
    String getPublicRecordURL(String ocid);
}
