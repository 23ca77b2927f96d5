/*
 * Validates the SAML response with a fresh OpenSAML provider, then looks the asserted name up
 * through the user-details service. It rebuilds the authentication with the database roles in
 * place of any authorities from the assertion.
 */
package com.calvitra.security.saml;

import com.calvitra.spring.VTUserDetailsServiceImpl;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

/**
 * Checks a SAML response (OpenSAML) and gives the signed-in user the roles stored for them; a
 * user unknown here is refused.
 */
public class ModernSAMLAuthenticationManager implements AuthenticationManager {

    private final VTUserDetailsServiceImpl userDetailsService;

    public ModernSAMLAuthenticationManager(final VTUserDetailsServiceImpl userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    public Authentication authenticate(final Authentication authentication) {
        // The provider checks the response and throws when it is bad; a new provider is built on
        // each call.
        final Saml2Authentication saml = (Saml2Authentication) new OpenSaml4AuthenticationProvider().authenticate(authentication);
        final UserDetails user;
        try {
            // The user must have a row in the users table, since load throws when none is found
            // even if roles are stored.
            user = userDetailsService.loadUserByUsername(saml.getName());
        } catch (UsernameNotFoundException e) {
            throw new BadCredentialsException("Unknown user " + saml.getName(), e);
        }
        // The principal and the raw response are kept from the validated SAML authentication; only
        // the authorities come from the database.
        return new Saml2Authentication((AuthenticatedPrincipal) saml.getPrincipal(), saml.getSaml2Response(), user.getAuthorities());
    }
}
