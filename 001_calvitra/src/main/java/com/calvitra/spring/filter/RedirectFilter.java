/*
 * Lets a request continue down the chain only when SessionManager finds its session alive;
 * otherwise the request never reaches the controllers, and the client gets whatever SessionManager
 * wrote.
 */
package com.calvitra.spring.filter;

import com.calvitra.session.SessionManager;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Ends a request on an expired session at a protected URL: SessionManager answers it with an
 * error (AJAX) or a redirect, and the chain stops there.
 */
public class RedirectFilter extends OncePerRequestFilter {

    private final SessionManager sessionManager;

    public RedirectFilter(final SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        // sessionExpired receives the response too and writes the answer itself when it returns
        // true; this filter only decides whether the chain goes on.
        if (!sessionManager.sessionExpired(request, response)) {
            chain.doFilter(request, response);
        }
    }
}
