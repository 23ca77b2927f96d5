package com.calvitra.nextgen.domain;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;

import java.util.List;

/** One page of OCDS releases; cursor is null or blank on the last page. */
public record OcdsReleasesPageResponse(String cursor, List<OpportunitySearchOcdsRelease> releases) {
}
