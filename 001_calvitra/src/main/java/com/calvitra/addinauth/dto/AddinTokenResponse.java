/*
 * Token pair returned by AddinTokenService.issue, with tokenType "Bearer". expiresIn is 900, from
 * the 15-minute access lifetime times 60 seconds.
 */
package com.calvitra.addinauth.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A new access token and the refresh token that renews it; expiresIn is the access token's life in seconds. */
@Getter
@AllArgsConstructor
public class AddinTokenResponse {
    private final String accessToken;
    private final String refreshToken;
    private final String tokenType;
    private final long expiresIn;
}
