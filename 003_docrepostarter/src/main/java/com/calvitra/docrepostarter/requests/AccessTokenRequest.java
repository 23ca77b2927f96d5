/*
 * Holds the inputs for exchanging an OAuth 2.0 authorization code for a token: the redirect URL,
 * the code and the client secret, on top of the tenant, client and scope kept by BaseRequest. The
 * constructor hands the shared three fields to the superclass and then fills its own through the
 * setters.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class AccessTokenRequest extends BaseRequest {

    @NotBlank
    private String redirectUrl;
    @NotBlank
    private String code; // Code received from OAuth 2.0 redirect
    @NotBlank
    private String clientSecret;

    public AccessTokenRequest(final String tenantId,
                              final String clientId,
                              final String scope,
                              final String redirectUrl,
                              final String code,
                              final String clientSecret) {
        // The @NotBlank checks run only when a validator inspects the object, so this constructor
        // accepts null or blank values without complaint.
        super(tenantId, clientId, scope);
        setRedirectUrl(redirectUrl);
        setCode(code);
        setClientSecret(clientSecret);
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public String getCode() {
        return this.code;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

}
