/*
 * A list of document libraries plus the tokens the call ended with. The list is stored as passed.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;

@Getter
public class CollectionsResponse extends TokenResponse {

    private final List<Collection> collections;

    public CollectionsResponse(final List<Collection> collections, final String accessToken, final String refreshToken,
                         final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.collections = collections;
    }
}
