/*
 * Forces UTF-8 on both the request and the response, then sends a SessionWrapper around the
 * request down the chain, so every later filter and servlet sees the wrapped request.
 */
package com.calvitra.spring.filter;

import com.calvitra.session.SessionWrapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads requests and writes responses as UTF-8, and hands on the request as a SessionWrapper, so
 * that the document and folder names can be read as parameters by their ids.
 */
public class CharacterEncodingFilter extends org.springframework.web.filter.CharacterEncodingFilter {

    public CharacterEncodingFilter() {
        // The true flag applies UTF-8 even when the request already names a charset, and to the
        // response as well.
        super(StandardCharsets.UTF_8.name(), true);
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        super.doFilterInternal(new SessionWrapper(request), response, chain);
    }
}
