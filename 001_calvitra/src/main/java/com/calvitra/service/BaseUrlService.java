/*
 * Works out the application's external base URL (scheme, host and maybe a port) from the first
 * request passed to setBaseUrl, and keeps it for the life of this service. Later requests never
 * change the value. getBaseUrl only reads the cached value, so some request must go through
 * setBaseUrl before any caller asks for it.
 */
package com.calvitra.service;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class BaseUrlService {

    private final Environment env;
    /**
     * Volatile so that, with the double-checked lock in setBaseUrl, other threads see the URL as
     * soon as it is written.
     */
    private volatile String cachedBaseUrl;

    public void setBaseUrl(HttpServletRequest request) {
        if (cachedBaseUrl == null) {
            synchronized (this) {
                // Checked again under the lock so that two first requests arriving together
                // compute it only once, and the first one wins.
                if (cachedBaseUrl == null) {
                    cachedBaseUrl = determineBaseUrl(request);
                    log.info("Determined and cached base URL: {}", cachedBaseUrl);
                }
            }
        }
    }

    public String getBaseUrl() {
        if (cachedBaseUrl == null) {
            throw new IllegalStateException("Base URL not yet determined. Make sure a request has been processed first.");
        }
        return cachedBaseUrl;
    }

    private String determineBaseUrl(HttpServletRequest request) {
        // The request's own values; the container applies forwarded headers of trusted proxies (server.forward-headers-strategy)
        String host = request.getServerName();

        String scheme = request.getScheme();

        String port = String.valueOf(request.getServerPort());

        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(scheme).append("://").append(host);

        if (usePortInUrl()) {
            if (scheme.equals("https")) {
                port = "443";
            }
            baseUrl.append(":").append(port);
        } else {
            // Only add port if it's not the default port for the scheme
            if (!isDefaultPort(scheme, Integer.parseInt(port))) {
                baseUrl.append(":").append(port);
            }
        }

        return baseUrl.toString();
    }

    private boolean isDefaultPort(String scheme, int port) {
        return (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
    }

    private boolean usePortInUrl() {
        // If the property is not set, it counts as true, so ports are included.
        return env.getProperty("saml.usePortInRelyingPartyRegistrationId", Boolean.class, Boolean.TRUE);
    }
}
