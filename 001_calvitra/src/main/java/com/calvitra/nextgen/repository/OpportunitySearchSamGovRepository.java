/*
 * Serves searches over the stored SAM.gov notices and the lookups around them. The private
 * matching method builds the filter shared by the paged search and the count. search adds paging
 * defaults and a per-row tracked flag for the given workspace. The other methods fetch one notice
 * by solicitation number or list the distinct department agencies.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;

import com.calvitra.nextgen.domain.OpportunitySearchRequest;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;
import com.calvitra.nextgen.dto.OpportunitySearch;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The stored copy of SAM.gov notices (opportunity_search_sam_gov). */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchSamGovRepository {
    /**
     * Used when the request gives no page size or one below 1.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    private final DSLContext dslContext;

    /**
     * With no filters set the condition matches every notice. Each search word must occur,
     * ignoring case, in the title or the description, and a blank search adds nothing. NAICS codes
     * are trimmed prefixes joined with OR. The list filters, such as agencies, types and
     * set-asides, apply only when non-empty.
     */
    private static Condition matching(OpportunitySearchRequest request) {
        Condition condition = DSL.noCondition();
        if (request.getSearch() != null) {
            for (String word : request.getSearch().trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.TITLE.containsIgnoreCase(word)
                            .or(OPPORTUNITY_SEARCH_SAM_GOV.DESCRIPTION.containsIgnoreCase(word)));
                }
            }
        }
        if (request.getDepartmentAgencies() != null && !request.getDepartmentAgencies().isEmpty()) {
            condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY.in(request.getDepartmentAgencies()));
        }
        if (request.getNaicsCodes() != null && !request.getNaicsCodes().isEmpty()) {
            condition = condition.and(DSL.or(request.getNaicsCodes().stream()
                    .map(code -> OPPORTUNITY_SEARCH_SAM_GOV.NAICS_CODE.startsWith(code.trim())).toList()));
        }
        if (request.getTypes() != null && !request.getTypes().isEmpty()) {
            condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.TYPE.in(request.getTypes()));
        }
        if (request.getSetAsides() != null && !request.getSetAsides().isEmpty()) {
            condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.SET_ASIDE.in(request.getSetAsides()));
        }
        // A null or false activeOnly adds no filter; only an explicit true restricts to active
        // notices.
        if (Boolean.TRUE.equals(request.getActiveOnly())) {
            condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE.isTrue());
        }
        if (request.getPostedFrom() != null) {
            // Inclusive from the start of the postedFrom day.
            condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE.ge(request.getPostedFrom().atStartOfDay()));
        }
        if (request.getPostedTo() != null) {
            // Includes the whole postedTo day: POSTED_DATE must be before the start of the next
            // day.
            condition = condition.and(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE.lt(request.getPostedTo().plusDays(1).atStartOfDay()));
        }
        return condition;
    }

    /** One page of the matching notices, newest posted first, each marked tracked or not for the workspace. */
    public List<OpportunitySearch> search(OpportunitySearchRequest request, int workspaceId) {
        // Example: a page size of 0 or null becomes 50, and a page number of -1 becomes 0.
        int pageSize = request.getPageSize() == null || request.getPageSize() < 1 ? DEFAULT_PAGE_SIZE : request.getPageSize();
        int pageNumber = request.getPageNumber() == null || request.getPageNumber() < 0 ? 0 : request.getPageNumber();
        // Evaluated per notice as a correlated EXISTS. A notice is tracked when an opportunity of
        // this workspace with TRACKED true has SAM.gov details whose external id equals the
        // notice's solicitation number. The alias "tracked" lets fetchInto map the flag by name.
        Field<Boolean> tracked = DSL.field(DSL.exists(DSL.selectOne().from(OPPORTUNITY_DETAILS_SAM_GOV)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID.eq(OPPORTUNITY_SEARCH_SAM_GOV.SOLICITATION_NUMBER))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)).and(OPPORTUNITY.TRACKED.isTrue()))).as("tracked");
        // Newest posted first, null dates last, with the notice id as tie-breaker for stable
        // paging. With the default size, page 3 starts at offset 150.
        return dslContext.select(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, OPPORTUNITY_SEARCH_SAM_GOV.SOLICITATION_NUMBER,
                        OPPORTUNITY_SEARCH_SAM_GOV.TITLE, OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY, OPPORTUNITY_SEARCH_SAM_GOV.TYPE,
                        OPPORTUNITY_SEARCH_SAM_GOV.SET_ASIDE, OPPORTUNITY_SEARCH_SAM_GOV.NAICS_CODE, OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE,
                        OPPORTUNITY_SEARCH_SAM_GOV.RESPONSE_DEADLINE, OPPORTUNITY_SEARCH_SAM_GOV.ACTIVE, tracked)
                .from(OPPORTUNITY_SEARCH_SAM_GOV)
                .where(matching(request))
                .orderBy(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE.desc().nullsLast(), OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID)
                .limit(pageSize).offset(pageNumber * pageSize)
                .fetchInto(OpportunitySearch.class);
    }

    public Integer count(OpportunitySearchRequest request) {
        // Uses the filter alone; paging and the tracked flag do not affect the total.
        return dslContext.fetchCount(OPPORTUNITY_SEARCH_SAM_GOV, matching(request));
    }

    /** The newest posted notice with that solicitation number. */
    public Optional<OpportunitySearchSamGovDTO> findBySolicitationNumber(String solicitationNumber) {
        // Several notices can share a solicitation number; only the newest posted one is returned,
        // and undated ones are chosen last.
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_SAM_GOV)
                .where(OPPORTUNITY_SEARCH_SAM_GOV.SOLICITATION_NUMBER.eq(solicitationNumber))
                .orderBy(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE.desc().nullsLast())
                .limit(1)
                .fetchOptionalInto(OpportunitySearchSamGovDTO.class);
    }

    public List<String> getAllUniqueDepartmentAgencies() {
        // Distinct non-null agencies in ascending order.
        return dslContext.selectDistinct(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY).from(OPPORTUNITY_SEARCH_SAM_GOV)
                .where(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY.isNotNull())
                .orderBy(OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY)
                .fetchInto(String.class);
    }
}
