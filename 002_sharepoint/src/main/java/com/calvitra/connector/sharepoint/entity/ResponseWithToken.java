/*
 * Immutable holder that pairs a response body, as an EntityResponse, with the access token,
 * refresh token and expiry that came with it. expiresIn is kept as text, and the class only stores
 * and returns what the constructor received.
 */
package com.calvitra.connector.sharepoint.entity;

/** A response body with the tokens a refresh produced on the way (all null when none was needed). */
public class ResponseWithToken {

    private final String accessToken;
    private final String refreshToken;
    private final String expiresIn;
    private final EntityResponse entityResponse;

    public ResponseWithToken(final String accessToken, final String refreshToken, final String expiresIn,
                             final EntityResponse entityResponse) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.entityResponse = entityResponse;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public EntityResponse getEntityResponse() {
        return entityResponse;
    }
}
