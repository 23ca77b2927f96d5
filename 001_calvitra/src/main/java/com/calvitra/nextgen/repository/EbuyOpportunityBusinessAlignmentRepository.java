/*
 * Keeps eBuy business-alignment scores by handing the eBuy score table and its columns to the
 * shared OpportunityBusinessAlignmentScores helper. It reads an opportunity's eBuy details
 * directly.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** eBuy business-alignment scores of eBuy opportunities. */
@Repository
@RequiredArgsConstructor
public class EbuyOpportunityBusinessAlignmentRepository {
    private final DSLContext dslContext;

    public OpportunityDetailsEbuyDTO findDetails(int opportunityId) {
        // fetchOneInto returns null when the opportunity has no eBuy details row.
        return dslContext.selectFrom(OPPORTUNITY_DETAILS_EBUY).where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOneInto(OpportunityDetailsEbuyDTO.class);
    }

    public void save(int opportunityId, Integer score) {
        // The eBuy table, its opportunity column and its score column are passed with the values,
        // so the helper works on the eBuy scores; score may be null.
        OpportunityBusinessAlignmentScores.save(dslContext, OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY,
                OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID, OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.SCORE, opportunityId, score);
    }

    public List<Integer> findOpportunityIds(int workspaceId) {
        // The added condition restricts the workspace's opportunities to those whose source is
        // EBUY.
        return OpportunityBusinessAlignmentScores.opportunityIds(dslContext, workspaceId, OPPORTUNITY.OPPORTUNITY_SOURCE.eq(EntitySource.EBUY));
    }
}
