/*
 * Extends BaseRequest with a refresh token and a client secret, and serves as the shared parent of
 * the site, collection, folder, file, document and search requests. It offers a full constructor
 * that sets both values through the setters.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class RefreshTokenRequest extends BaseRequest {

    @NotBlank private String refreshToken;
    @NotBlank private String clientSecret;

    public RefreshTokenRequest(final String tenantId,
                               final String clientId,
                               final String scope,
                               final String refreshToken,
                               final String clientSecret) {
        super(tenantId, clientId, scope);
        setRefreshToken(refreshToken);
        setClientSecret(clientSecret);
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public RefreshTokenRequest() {
        super();
    }

}
