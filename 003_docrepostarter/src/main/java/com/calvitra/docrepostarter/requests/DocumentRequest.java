/*
 * Bundles a Site, a file path and an access token with the refresh-token credentials inherited
 * from RefreshTokenRequest. The constructor forwards tenant, client, scope, refresh token and
 * secret to the superclass, then sets its own fields through the setters.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class DocumentRequest extends RefreshTokenRequest {

    @NotNull
    private Site site;
    @NotBlank
    private String filePath;
    @NotBlank
    private String accessToken;

    public DocumentRequest(final Site site,
                           final String filePath,
                           final String accessToken,
                           final String tenantId,
                           final String clientId,
                           final String scope,
                           final String refreshToken,
                           final String clientSecret) {
        // Five of the eight constructor arguments are Strings, and a swapped pair such as filePath
        // and accessToken would still compile.
        super(tenantId, clientId, scope, refreshToken, clientSecret);
        setSite(site);
        setFilePath(filePath);
        setAccessToken(accessToken);
    }

    public Site getSite() {
        return site;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setSite(final Site site) {
        this.site = site;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

}
