/*
 * A content hash plus the tokens the call ended with. It lets a caller check a document's hash
 * without fetching its bytes through getDocument.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;

/** A document's content hash as the repository reports it. */
@Getter
public class HashResponse extends TokenResponse {

    private final String hash;

    public HashResponse(final String hash, final String accessToken, final String refreshToken,
                        final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.hash = hash;
    }
}
