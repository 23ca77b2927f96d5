package com.calvitra.nextgen.domain;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;

import java.util.List;

/** An OCDS record as stored, with the releases it was compiled from, oldest first. */
public record OcdsRecordResponse(OpportunitySearchOcdsRecord record, List<OpportunitySearchOcdsRelease> releases) {
}
