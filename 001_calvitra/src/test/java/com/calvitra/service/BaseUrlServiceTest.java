package com.calvitra.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

class BaseUrlServiceTest {

    private static MockHttpServletRequest forwarded(final String proto, final String port) {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-Host", "bids.example.org");
        request.addHeader("X-Forwarded-Proto", proto);
        request.addHeader("X-Forwarded-Port", port);
        return request;
    }

    @Test
    void theBaseUrlComesFromTheForwardedHeadersAndIsKept() {
        final BaseUrlService withPort = new BaseUrlService(new MockEnvironment());
        withPort.setBaseUrl(forwarded("https", "8443"));
        withPort.setBaseUrl(forwarded("http", "80"));
        assertThat(withPort.getBaseUrl()).isEqualTo("https://bids.example.org:443");

        final BaseUrlService defaultPortLeftOut = new BaseUrlService(new MockEnvironment().withProperty("saml.usePortInRelyingPartyRegistrationId", "false"));
        defaultPortLeftOut.setBaseUrl(forwarded("http", "80"));
        assertThat(defaultPortLeftOut.getBaseUrl()).isEqualTo("http://bids.example.org");

        final BaseUrlService ownValues = new BaseUrlService(new MockEnvironment().withProperty("saml.usePortInRelyingPartyRegistrationId", "false"));
        ownValues.setBaseUrl(new MockHttpServletRequest());
        assertThat(ownValues.getBaseUrl()).isEqualTo("http://localhost");
    }
}
