/*
 * One page of search results. @SuperBuilder lets one builder chain set both the token fields from
 * TokenResponse and the page fields. The nested Pagination and AppliedFilters use plain @Builder.
 */
package com.calvitra.docrepostarter.responses;

import com.calvitra.docrepostarter.dto.SearchItem;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/** One page of search results, the filters it was found with, and how to ask for the next page. */
@Getter
@SuperBuilder
public class SearchResponse extends TokenResponse {

    private final List<SearchItem> results;
    private final AppliedFilters appliedFilters;
    private final Pagination pagination;

    /** nextStartRow is the offset to send for the next page ("-1" when there is none). */
    @Getter
    @Builder
    public static class Pagination {
        private final String nextStartRow;
        private final boolean hasMore;
        private final Integer limit;
    }

    @Getter
    @Builder
    public static class AppliedFilters {
        private final String search;
        private final List<String> itemTypes;
        private final String dateFrom;
        private final String dateTo;
        private final String authorName;
        /**
         * Stored as the builder was given it, not computed from the other fields.
         */
        private final boolean hasActiveFilters;
    }
}
