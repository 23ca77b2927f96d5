/*
 * A list of folders plus the tokens the call ended with. The list is stored as passed.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;

@Getter
public class FoldersResponse extends TokenResponse {

    private final List<Folder> folders;

    public FoldersResponse(final List<Folder> folders, final String accessToken, final String refreshToken,
                         final String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.folders = folders;
    }
}
