/*
 * Describes a search against a site URL: an access token, optional filters and optional paging,
 * together with the refresh-token credentials inherited from RefreshTokenRequest. The two nested
 * types are Lombok-built value holders that the outer request references. Callers construct them
 * through their builders and attach them by constructor or setter.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Getter;

import java.time.OffsetDateTime;
import java.util.List;

public class SearchRequest extends RefreshTokenRequest {

    @NotBlank private String accessToken;
    @NotBlank
    private String siteUrl;
    /**
     * Filters and paging carry no constraint, so either may be null, and code reading them must
     * handle that case.
     */
    private SearchFilters filters;
    private SearchPaging paging;

    /**
     * The argument order here does not follow the superclass: clientSecret comes fourth, while
     * refreshToken and accessToken come last. Because several of the arguments share the String
     * type, a mix-up compiles silently.
     */
    public SearchRequest(final String tenantId,
                         final String clientId,
                         final String scope,
                         final String clientSecret,
                         final SearchFilters filters,
                         final SearchPaging paging,
                         final String siteUrl,
                         final String refreshToken,
                         final String accessToken) {
        super(tenantId, clientId, scope, refreshToken, clientSecret);
        this.paging = paging;
        this.filters = filters;
        this.accessToken = accessToken;
        this.siteUrl = siteUrl;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getSiteUrl() {
        return this.siteUrl;
    }

    public SearchFilters getFilters() {
        return this.filters;
    }

    public SearchPaging getPaging() {
        return this.paging;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSiteUrl(final String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setFilters(final SearchFilters filters) {
        this.filters = filters;
    }

    public void setPaging(final SearchPaging paging) {
        this.paging = paging;
    }

    /**
     * Lombok generates builder() and an all-args constructor for this class, and the explicit
     * setters let a built instance be changed afterwards.
     */
    @Builder
    @Getter
    public static class SearchFilters {

        /**
         * Every field is optional: any field not set on the builder stays null, and the two lists
         * may be null rather than empty.
         */
        private String search;
        private OffsetDateTime dateFrom;
        private OffsetDateTime dateTo;
        private String author;
        private List<String> tags;
        private List<String> itemTypes;

        public void setSearch(final String search) {
            this.search = search;
        }

        public void setDateFrom(final OffsetDateTime dateFrom) {
            this.dateFrom = dateFrom;
        }

        public void setDateTo(final OffsetDateTime dateTo) {
            this.dateTo = dateTo;
        }

        public void setAuthor(final String author) {
            this.author = author;
        }

        public void setTags(final List<String> tags) {
            this.tags = tags;
        }

        public void setItemTypes(final List<String> itemTypes) {
            this.itemTypes = itemTypes;
        }

    }

    /**
     * offset is a String and limit a boxed Integer, so an unset limit is null rather than 0.
     */
    @Builder
    @Getter
    public static class SearchPaging {

        private String offset;
        private Integer limit;

        public void setOffset(final String offset) {
            this.offset = offset;
        }

        public void setLimit(final Integer limit) {
            this.limit = limit;
        }

    }
}
