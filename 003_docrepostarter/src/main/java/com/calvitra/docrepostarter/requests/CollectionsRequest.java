/*
 * Bundles a target Site and an access token with the refresh token, client secret, tenant, client
 * and scope that it inherits from RefreshTokenRequest. The constructor takes the site and token
 * first but passes the inherited five to the superclass before setting its own two.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class CollectionsRequest extends RefreshTokenRequest {

    /**
     * The site must be non-null and the access token non-blank, though neither is checked until
     * the object is validated.
     */
    @NotNull
    private Site site;
    @NotBlank
    private String accessToken;

    public CollectionsRequest(final Site site,
                              final String accessToken,
                              final String tenantId,
                              final String clientId,
                              final String scope,
                              final String refreshToken,
                              final String clientSecret) {
        super(tenantId, clientId, scope, refreshToken, clientSecret);
        setSite(site);
        setAccessToken(accessToken);
    }

    public Site getSite() {
        return this.site;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setSite(final Site site) {
        this.site = site;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }
}
