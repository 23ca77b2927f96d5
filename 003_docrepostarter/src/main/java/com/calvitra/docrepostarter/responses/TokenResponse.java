/*
 * Base of every response that can carry refreshed tokens.
 */
package com.calvitra.docrepostarter.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * The tokens a call ended with. They are null when the caller's tokens were still good, and set
 * when the call had to refresh them, so the caller can keep the new ones.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class TokenResponse {

    @JsonIgnore private String accessToken;
    @JsonIgnore private String refreshToken;
    @JsonIgnore private String expiresIn;
}
