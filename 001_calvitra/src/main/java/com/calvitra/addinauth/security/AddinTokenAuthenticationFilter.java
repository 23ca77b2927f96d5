/*
 * Runs once per request. When the matcher sees a bearer header, the token is handed to
 * AddinTokenService, and a returned authentication goes into the security context. Otherwise
 * nothing is set, and later security decides.
 */
package com.calvitra.addinauth.security;

import com.calvitra.addinauth.service.AddinTokenService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request by its add-in bearer token. A missing, unknown, expired or revoked token
 * leaves the request unauthenticated, and the chain's entry point answers it.
 */
@Component
@RequiredArgsConstructor
public class AddinTokenAuthenticationFilter extends OncePerRequestFilter {

    private final AddinTokenService addinTokenService;
    private final BearerTokenPresentRequestMatcher bearerToken = new BearerTokenPresentRequestMatcher();

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        if (bearerToken.matches(request)) {
            // The matcher accepts the prefix in any case, so cutting its fixed seven characters
            // works for "bearer abc" too; trim drops any extra spaces.
            final String token = request.getHeader(HttpHeaders.AUTHORIZATION)
                    .substring(BearerTokenPresentRequestMatcher.BEARER_PREFIX.length()).trim();
            // An empty Optional leaves the context as it was, so a bad token never raises an error
            // here.
            addinTokenService.authenticate(token)
                    .ifPresent(auth -> SecurityContextHolder.getContext().setAuthentication(auth));
        }
        // The chain always continues, whether or not a token was accepted.
        chain.doFilter(request, response);
    }
}
