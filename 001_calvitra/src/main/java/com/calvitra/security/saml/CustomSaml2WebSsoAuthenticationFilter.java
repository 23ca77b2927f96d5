/*
 * Subclasses Spring's SAML 2 filter only to listen on a different processing URL. The
 * {registrationId} path segment chooses the relying-party registration that the response is
 * checked against.
 */
package com.calvitra.security.saml;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;

/** Takes SAML responses posted to /saml/SSO/{registrationId}, the service's older assertion URL. */
public class CustomSaml2WebSsoAuthenticationFilter extends Saml2WebSsoAuthenticationFilter {

    public CustomSaml2WebSsoAuthenticationFilter(final RelyingPartyRegistrationRepository registrations) {
        super(registrations, "/saml/SSO/{registrationId}");
    }
}
