/*
 * Spring's default behaviour applies: the browser is redirected to that front-end route, and the
 * part after # is handled on the client.
 */
package com.calvitra.security.saml;

import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/** A failed SAML sign-in goes to the application's SAML error page. */
@Component
public class ModernSAMLAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    public ModernSAMLAuthenticationFailureHandler() {
        super("/#/exception/saml-error");
    }
}
