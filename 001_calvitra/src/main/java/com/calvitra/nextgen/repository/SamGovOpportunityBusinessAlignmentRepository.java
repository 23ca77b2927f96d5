/*
 * Reads SAM.gov opportunity details and stores a business-alignment score per opportunity. The
 * score write and the workspace id lookup are handed to OpportunityBusinessAlignmentScores,
 * together with this table's columns and this source's filter.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentSamGovRecord;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** SAM.gov business-alignment scores of opportunities. */
@Repository
@RequiredArgsConstructor
public class SamGovOpportunityBusinessAlignmentRepository {
    private final DSLContext dslContext;

    public OpportunityBusinessAlignmentSamGovRecord findByOpportunityId(int opportunityId) {
        // Null when the opportunity has no score row.
        return dslContext.fetchOne(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV,
                OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId));
    }

    public OpportunityDetailsSamGovDTO findDetails(int opportunityId) {
        // Null when the opportunity has no SAM.gov details.
        return dslContext.selectFrom(OPPORTUNITY_DETAILS_SAM_GOV).where(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOneInto(OpportunityDetailsSamGovDTO.class);
    }

    public void save(int opportunityId, Integer score) {
        // Passes this table's key and score columns to the shared helper; the score is an Integer,
        // so a null is passed on as given.
        OpportunityBusinessAlignmentScores.save(dslContext, OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV,
                OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID, OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE, opportunityId, score);
    }

    /** The workspace's US_GOV_CON opportunities that are not from eBuy. */
    public List<Integer> findOpportunityIds(int workspaceId) {
        // The filter is rendered as SQL, where a ne test is never true for a null source, so
        // opportunities without a source are left out as well.
        return OpportunityBusinessAlignmentScores.opportunityIds(dslContext, workspaceId,
                OPPORTUNITY.OPPORTUNITY_TYPE.eq(EntityType.US_GOV_CON).and(OPPORTUNITY.OPPORTUNITY_SOURCE.ne(EntitySource.EBUY)));
    }
}
