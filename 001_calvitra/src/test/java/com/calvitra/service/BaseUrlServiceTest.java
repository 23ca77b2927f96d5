/*
 * Unit test for BaseUrlService over a MockEnvironment. It checks that the first request's scheme,
 * host and port fix the base URL, that later requests leave it unchanged, and that a property
 * decides whether a default port is written.
 */
package com.calvitra.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

class BaseUrlServiceTest {

    private static MockHttpServletRequest request(final String scheme, final int port) {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setScheme(scheme);
        request.setServerName("bids.example.org");
        request.setServerPort(port);
        return request;
    }

    @Test
    void theBaseUrlComesFromTheRequestAndIsKept() {
        final BaseUrlService withPort = new BaseUrlService(new MockEnvironment());
        // The first call fixes the URL, and the later http request on port 80 leaves it unchanged.
        // The stored port is 443 rather than the request's 8443, because the written port follows
        // the https scheme.
        withPort.setBaseUrl(request("https", 8443));
        withPort.setBaseUrl(request("http", 80));
        assertThat(withPort.getBaseUrl()).isEqualTo("https://bids.example.org:443");

        // With the property set to false, the default port is omitted, so http on port 80 yields a
        // URL with no port.
        final BaseUrlService defaultPortLeftOut = new BaseUrlService(new MockEnvironment().withProperty("saml.usePortInRelyingPartyRegistrationId", "false"));
        defaultPortLeftOut.setBaseUrl(request("http", 80));
        assertThat(defaultPortLeftOut.getBaseUrl()).isEqualTo("http://bids.example.org");

        // A request with its own X-Forwarded-Host keeps its own host: the container applies trusted proxies' headers.
        final MockHttpServletRequest direct = new MockHttpServletRequest();
        // A bare mock request defaults to http, localhost and port 80, so the result shows that
        // the header was ignored.
        direct.addHeader("X-Forwarded-Host", "other.example");
        final BaseUrlService ownValues = new BaseUrlService(new MockEnvironment().withProperty("saml.usePortInRelyingPartyRegistrationId", "false"));
        ownValues.setBaseUrl(direct);
        assertThat(ownValues.getBaseUrl()).isEqualTo("http://localhost");
    }
}
