/*
 * Pairs a Site, a path and an access token with the refresh-token credentials inherited from
 * RefreshTokenRequest. The constructor passes tenant, client, scope, refresh token and secret to
 * the superclass and then stores its own three values.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class FoldersRequest extends RefreshTokenRequest {

    @NotNull private Site site;
    @NotBlank private String path;
    @NotBlank private String accessToken;

    public FoldersRequest(final Site site,
                          final String path,
                          final String accessToken,
                          final String tenantId,
                          final String clientId,
                          final String scope,
                          final String refreshToken,
                          final String clientSecret) {
        // Here the fields are assigned directly rather than through the setters, so any logic
        // later added to those setters will not run during construction.
        super(tenantId, clientId, scope, refreshToken, clientSecret);
        this.site = site;
        this.path = path;
        this.accessToken = accessToken;
    }

    public Site getSite() {
        return this.site;
    }

    public String getPath() {
        return this.path;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setSite(final Site site) {
        this.site = site;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

}
