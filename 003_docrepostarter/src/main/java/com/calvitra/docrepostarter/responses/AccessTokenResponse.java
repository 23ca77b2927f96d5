/*
 * Result of the token exchange, carrying only the fields that TokenResponse already has.
 */
package com.calvitra.docrepostarter.responses;

/** Tokens from the identity provider; expiresIn is the access token's lifetime in seconds. */
public class AccessTokenResponse extends TokenResponse {

    public AccessTokenResponse(final String accessToken, final String refreshToken, final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
    }
}
