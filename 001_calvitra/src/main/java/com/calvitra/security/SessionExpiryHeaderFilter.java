/*
 * A once-per-request filter that stamps the response with the current session's expiry, computed
 * from its idle timeout, before handing the request on. Requests without a session, or made while
 * the feature flag is off, pass through unchanged.
 */
package com.calvitra.security;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * With session-timeout awareness on, tells the client when its session will expire: the header
 * X-Session-Expires-At holds that time in epoch milliseconds, renewed by every request.
 */
public class SessionExpiryHeaderFilter extends OncePerRequestFilter {

    static final String HEADER = "X-Session-Expires-At";

    private final FeatureFlagService featureFlagService;

    public SessionExpiryHeaderFilter(final FeatureFlagService featureFlagService) {
        this.featureFlagService = featureFlagService;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        // getSession(false) never creates a session, so a request without one does not get one
        // just to carry this header.
        final HttpSession session = request.getSession(false);
        // A non-positive timeout means the session never times out, so no expiry is sent. The flag
        // is asked only once a session exists.
        if (session != null && session.getMaxInactiveInterval() > 0
                && featureFlagService.isEnabled(FeatureFlag.SESSION_TIMEOUT_AWARENESS)) {
            // A 1800 s timeout gives now plus 1,800,000 ms; the 1000L keeps the product in long
            // arithmetic. The header is set before the chain runs, while headers can still be
            // written.
            response.setHeader(HEADER, Long.toString(System.currentTimeMillis() + session.getMaxInactiveInterval() * 1000L));
        }
        chain.doFilter(request, response);
    }
}
