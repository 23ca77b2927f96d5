package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The eBuy requests received by e-mail (opportunity_search_ebuy). */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchEbuyRepository {
    private final DSLContext dslContext;

    public Optional<OpportunitySearchEbuy> findByRequestId(String requestId) {
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_EBUY).where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq(requestId))
                .fetchOptionalInto(OpportunitySearchEbuy.class);
    }
}
