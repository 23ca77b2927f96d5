/*
 * Sets up Spring Security's username and password filter with a fixed chain of session strategies,
 * a session-backed security context store and the given success and failure handlers. Once the
 * manager authenticates the user, the composite strategy runs before the success handler. It first
 * checks the concurrent-session limit, then gives the session a new id, then records the session
 * in the shared SessionRegistry.
 */
package com.calvitra.spring.filter;

import java.util.List;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * Form sign-in: POST /login with username and password. One session per user: while the user has
 * a live session a second sign-in is refused.
 */
public class VTLoginFilter extends UsernamePasswordAuthenticationFilter {

    public VTLoginFilter(final AuthenticationManager authenticationManager, final SessionRegistry sessionRegistry,
                         final AuthenticationSuccessHandler successHandler, final AuthenticationFailureHandler failureHandler) {
        super(authenticationManager);
        final ConcurrentSessionControlAuthenticationStrategy oneSession = new ConcurrentSessionControlAuthenticationStrategy(sessionRegistry);
        oneSession.setMaximumSessions(1);
        // With the limit at one and this flag true, a second sign-in while a session is live
        // throws SessionAuthenticationException. That exception goes to the failure handler
        // instead of expiring the older session.
        oneSession.setExceptionIfMaximumExceeded(true);
        // Order matters: the limit is checked before the id changes, and the session is registered
        // last, under the id the client keeps.
        setSessionAuthenticationStrategy(new CompositeSessionAuthenticationStrategy(List.of(
                oneSession, new ChangeSessionIdAuthenticationStrategy(), new RegisterSessionAuthenticationStrategy(sessionRegistry))));
        // Keeps the authenticated context in the HTTP session, so later requests from the same
        // session find it.
        setSecurityContextRepository(new HttpSessionSecurityContextRepository());
        setAuthenticationSuccessHandler(successHandler);
        setAuthenticationFailureHandler(failureHandler);
    }
}
