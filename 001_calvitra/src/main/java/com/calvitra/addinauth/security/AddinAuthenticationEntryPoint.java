/*
 * Writes a fixed 401 response: JSON body {"error":"unauthorized"} and a Bearer WWW-Authenticate
 * header. It ignores the exception's details, so every refusal looks the same to the client.
 */
package com.calvitra.addinauth.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/** Answers an unauthenticated add-in request with 401 and a bearer challenge. */
@Component
public class AddinAuthenticationEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response,
                         final AuthenticationException authException) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // A bare "Bearer" challenge, with no realm or error attributes, tells the client only that
        // a bearer token is expected.
        response.setHeader("WWW-Authenticate", "Bearer");
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write("{\"error\":\"unauthorized\"}");
    }
}
