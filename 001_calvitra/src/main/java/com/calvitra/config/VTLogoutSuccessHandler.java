/*
 * Runs after Spring Security has logged the user out. It carries no component annotation, so
 * whoever builds the security chain supplies its SessionManager and AuthenticationRepository
 * through the constructor.
 */
package com.calvitra.config;

import com.calvitra.session.SessionManager;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/**
 * After logout: the user's other sessions end and their locks and add-in tokens go
 * (SessionManager); then the browser goes to the logged-out page when sign-in is through SAML
 * (going to the start page would sign straight back in), else to the start page.
 */
public class VTLogoutSuccessHandler implements LogoutSuccessHandler {

    private final SessionManager sessionManager;
    private final AuthenticationRepository authenticationRepository;

    public VTLogoutSuccessHandler(final SessionManager sessionManager, final AuthenticationRepository authenticationRepository) {
        this.sessionManager = sessionManager;
        this.authenticationRepository = authenticationRepository;
    }

    @Override
    public void onLogoutSuccess(final HttpServletRequest request, final HttpServletResponse response,
                                final Authentication authentication) throws IOException {
        // Authentication is null when logout is requested without a signed-in user. In that case
        // no sessions are expired and only the redirect happens.
        if (authentication != null) {
            sessionManager.expireUserSessions(authentication.getName());
        }
        // The SAML setting is read at each logout. Example: with context path /app and SAML on,
        // the redirect goes to /app/#/logged-out; with SAML off, it goes to /app/.
        response.sendRedirect(request.getContextPath() + (authenticationRepository.isSamlEnabled() ? "/#/logged-out" : "/"));
    }
}
