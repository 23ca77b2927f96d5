package com.calvitra.docrepostarter.responses;

import lombok.Data;

/** The tokens a document repository's login returned. */
@Data
public class AccessTokenResponse {
    private String accessToken;
    private String refreshToken;
    private Long expiresIn;
}
