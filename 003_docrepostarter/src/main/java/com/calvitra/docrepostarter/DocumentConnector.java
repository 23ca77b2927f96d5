/*
 * Contract that a connector implements. getAuthorizationUrl only builds a URL and throws no
 * checked exception. The other three talk to the repository and report failures as
 * ApiRequestException. getDocument and getHash return TokenResponse subclasses, so tokens
 * refreshed during the call come back with the content or the hash.
 */
package com.calvitra.docrepostarter;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.HashResponse;

/** What every document-repository connector offers: sign-in, and one document's content and hash. */
public interface DocumentConnector {

    String getAuthorizationUrl(AuthorizationUrlRequest request);

    AccessTokenResponse getAccessToken(AccessTokenRequest accessTokenRequest) throws ApiRequestException;

    DocumentResponse getDocument(DocumentRequest documentRequest) throws ApiRequestException;

    HashResponse getHash(DocumentRequest documentRequest) throws ApiRequestException;
}
