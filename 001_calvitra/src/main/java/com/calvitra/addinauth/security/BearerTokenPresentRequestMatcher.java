/*
 * Decides whether a request presents a bearer token at all, without checking the token's value.
 */
package com.calvitra.addinauth.security;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.security.web.util.matcher.RequestMatcher;

/** Matches requests whose Authorization header carries a bearer token. */
public class BearerTokenPresentRequestMatcher implements RequestMatcher {

    static final String BEARER_PREFIX = "Bearer ";

    @Override
    public boolean matches(final HttpServletRequest request) {
        final String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // regionMatches with ignoreCase accepts "bearer " or "BEARER ". The trailing space is part
        // of the prefix, so a header of just "Bearer" does not match.
        return header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length());
    }
}
