/*
 * Reads OCDS opportunity details and stores a UK-tender business-alignment score per opportunity.
 * The score write and the workspace id lookup are handed to OpportunityBusinessAlignmentScores
 * with this table's columns.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;

import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** UK-tender business-alignment scores of OCDS opportunities. */
@Repository
@RequiredArgsConstructor
public class UkTenderOpportunityBusinessAlignmentRepository {
    private final DSLContext dslContext;

    public OpportunityDetailsOcdsDTO findDetails(int opportunityId) {
        // Null when the opportunity has no OCDS details.
        return dslContext.selectFrom(OPPORTUNITY_DETAILS_OCDS).where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOneInto(OpportunityDetailsOcdsDTO.class);
    }

    public void save(int opportunityId, Integer score) {
        // Same call shape as the SAM.gov repository; only the table and columns passed differ.
        OpportunityBusinessAlignmentScores.save(dslContext, OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER,
                OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID, OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.SCORE, opportunityId, score);
    }

    public List<Integer> findOpportunityIds(int workspaceId) {
        // Filters only on the OCDS type; unlike the SAM.gov variant, no source is excluded.
        return OpportunityBusinessAlignmentScores.opportunityIds(dslContext, workspaceId, OPPORTUNITY.OPPORTUNITY_TYPE.eq(EntityType.OCDS));
    }
}
