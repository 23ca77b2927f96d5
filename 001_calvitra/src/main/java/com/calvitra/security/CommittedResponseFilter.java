/*
 * Runs at most once per request, as an OncePerRequestFilter, and passes the request on only while
 * nothing has been sent yet.
 */
package com.calvitra.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/** Stops the chain for a request whose response an earlier filter has already sent. */
public class CommittedResponseFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        // When the response is committed the chain is not called, so later filters and the servlet
        // never run and the request ends with what was already sent.
        if (!response.isCommitted()) {
            chain.doFilter(request, response);
        }
    }
}
