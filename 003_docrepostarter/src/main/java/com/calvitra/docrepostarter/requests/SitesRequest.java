/*
 * Combines an access token and a site URL with optional paging values, a limit and a skip token,
 * on top of the refresh-token credentials inherited from RefreshTokenRequest. The constructor
 * sends the five inherited values to the superclass before setting the remaining four through the
 * setters.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class SitesRequest extends RefreshTokenRequest {

    @NotBlank
    private String accessToken;
    @NotBlank
    private String siteUrl;
    /**
     * limit and skipToken have no constraints, so both may be null, and limit may even be zero or
     * negative without failing validation.
     */
    private Integer limit;
    private String skipToken;

    /**
     * limit is the only non-String argument; the other eight are Strings whose order must match
     * exactly, for example skipToken last and siteUrl second.
     */
    public SitesRequest(final String accessToken,
                        final String siteUrl,
                        final String tenantId,
                        final String clientId,
                        final String scope,
                        final String refreshToken,
                        final String clientSecret,
                        final Integer limit,
                        final String skipToken) {
        super(tenantId, clientId, scope, refreshToken, clientSecret);
        setAccessToken(accessToken);
        setSiteUrl(siteUrl);
        setLimit(limit);
        setSkipToken(skipToken);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getSiteUrl() {
        return this.siteUrl;
    }

    public Integer getLimit() {
        return this.limit;
    }

    public String getSkipToken() {
        return this.skipToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSiteUrl(final String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    public void setSkipToken(final String skipToken) {
        this.skipToken = skipToken;
    }

}
