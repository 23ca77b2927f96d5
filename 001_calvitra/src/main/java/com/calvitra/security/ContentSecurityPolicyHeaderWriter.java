/*
 * A Spring Security header writer that puts one fixed policy on every response it is asked to
 * write. The policy is read from configuration when the bean is built.
 */
package com.calvitra.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.stereotype.Component;

/** Writes the Content-Security-Policy header (setting security.content-security-policy). */
@Component
public class ContentSecurityPolicyHeaderWriter implements HeaderWriter {

    private final String policy;

    /**
     * Without the setting, the default frame-ancestors 'self' applies, which lets only pages of
     * the same origin frame the application.
     */
    public ContentSecurityPolicyHeaderWriter(
            @Value("${security.content-security-policy:frame-ancestors 'self'}") final String policy) {
        this.policy = policy;
    }

    @Override
    public void writeHeaders(final HttpServletRequest request, final HttpServletResponse response) {
        // setHeader replaces any earlier header of this name.
        response.setHeader("Content-Security-Policy", policy);
    }
}
