/*
 * Chooses the challenge for an unauthenticated request from two inputs: the X-Requested-With
 * header and the first SAML registration in the database. Only a non-AJAX request with a
 * registration is redirected; every other case ends in 401.
 */
package com.calvitra.spring.filter;

import com.calvitra.systemadmin.repository.AuthenticationRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Where an unauthenticated request goes: a browser page request is sent to the SAML identity
 * provider when one is set up; anything else gets 401 with a Basic challenge.
 */
public class VTAuthenticationEntryPointFilter implements AuthenticationEntryPoint {

    private final AuthenticationRepository authenticationRepository;

    public VTAuthenticationEntryPointFilter(final AuthenticationRepository authenticationRepository) {
        this.authenticationRepository = authenticationRepository;
    }

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response,
                         final AuthenticationException authException) throws IOException {
        // Any value of the header counts as AJAX; its content is not checked.
        final boolean ajax = request.getHeader("X-Requested-With") != null;
        // For AJAX the repository is not queried at all, so a script always gets the 401 rather
        // than a redirect.
        final Optional<String> saml = ajax ? Optional.empty() : authenticationRepository.findFirstRegistrationId();
        if (saml.isPresent()) {
            // Example: context path /app and registration id corp give
            // /app/saml2/authenticate/corp. With several providers, the id that sorts first is
            // used.
            response.sendRedirect(request.getContextPath() + "/saml2/authenticate/" + saml.get());
        } else {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Realm\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
