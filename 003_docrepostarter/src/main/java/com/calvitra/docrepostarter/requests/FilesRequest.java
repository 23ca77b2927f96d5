/*
 * Carries an access token, a path and a Site, together with the refresh-token credentials
 * inherited from RefreshTokenRequest. The constructor delegates the five inherited values to the
 * superclass and then sets its own three through the setters.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class FilesRequest extends RefreshTokenRequest {

    @NotBlank private String accessToken;
    @NotBlank private String path;
    @NotNull private Site site;

    /**
     * The parameter order differs from sibling request classes: accessToken comes first, and path
     * and site come last. Callers must match it exactly, because seven of the eight arguments are
     * Strings and a misplaced one compiles.
     */
    public FilesRequest(final String accessToken,
                        final String tenantId,
                        final String clientId,
                        final String scope,
                        final String refreshToken,
                        final String clientSecret,
                        final String path,
                        final Site site) {
        super(tenantId, clientId, scope, refreshToken, clientSecret);
        setAccessToken(accessToken);
        setPath(path);
        setSite(site);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getPath() {
        return this.path;
    }

    public Site getSite() {
        return this.site;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setSite(final Site site) {
        this.site = site;
    }

}
