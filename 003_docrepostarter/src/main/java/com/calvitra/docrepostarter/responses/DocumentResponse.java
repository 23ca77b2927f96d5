/*
 * A document's bytes plus any tokens the fetch refreshed. The array is stored as passed, so later
 * changes to it show through getContent.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;

/** A document's content. */
@Getter
public class DocumentResponse extends TokenResponse {

    private final byte[] content;

    public DocumentResponse(final byte[] content, final String accessToken, final String refreshToken,
                            final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.content = content;
    }
}
