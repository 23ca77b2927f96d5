/*
 * A list of files plus the tokens the call ended with. The list is stored as passed.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;

@Getter
public class FilesResponse extends TokenResponse {

    private final List<File> files;

    public FilesResponse(final List<File> files, final String accessToken, final String refreshToken,
                         final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.files = files;
    }
}
