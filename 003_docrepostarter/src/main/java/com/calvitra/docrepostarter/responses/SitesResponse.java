/*
 * Sites and a paging token, plus the tokens the call ended with. The list and the paging token are
 * stored as passed.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;

/** One page of sites; nextSkipToken asks for the next page and is null on the last one. */
@Getter
public class SitesResponse extends TokenResponse {

    private final List<Site> sites;
    private final String nextSkipToken;

    public SitesResponse(final List<Site> sites, final String nextSkipToken, final String accessToken,
                         final String refreshToken, final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.sites = sites;
        this.nextSkipToken = nextSkipToken;
    }
}
