package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

/**
 * Request to build the authorisation URL that redirects the caller to the
 * provider's consent screen.
 *
 * <p>The redirectUrl is passed in per-request, so each caller can specify
 * its own callback URL.</p>
 */
public class AuthorizationUrlRequest extends BaseRequest {

    /**
     * The URL the identity provider redirects back to after the user consents.
     */
    @NotBlank
    private String redirectUrl;

    @NotBlank
    private String responseType;

    @NotBlank
    private String responseMode;

    /**
     * The parameter order differs from the field order: responseType comes before redirectUrl.
     * Since every parameter is a String, a swapped call still compiles and only shows up as a
     * wrong URL.
     */
    public AuthorizationUrlRequest(final String tenantId,
                                   final String clientId,
                                   final String scope,
                                   final String responseType,
                                   final String redirectUrl,
                                   final String responseMode) {
        super(tenantId, clientId, scope);
        setResponseType(responseType);
        setRedirectUrl(redirectUrl);
        setResponseMode(responseMode);
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public String getResponseType() {
        return this.responseType;
    }

    public String getResponseMode() {
        return this.responseMode;
    }

    public void setRedirectUrl(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setResponseType(final String responseType) {
        this.responseType = responseType;
    }

    public void setResponseMode(final String responseMode) {
        this.responseMode = responseMode;
    }

}
