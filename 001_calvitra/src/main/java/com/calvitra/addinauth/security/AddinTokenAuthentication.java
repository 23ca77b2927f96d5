/*
 * Carries the username and origin of a request whose bearer token AddinTokenService has already
 * checked. The authorities come from the user's current details, and ClientOriginInterceptor reads
 * the origin.
 */
package com.calvitra.addinauth.security;

import com.calvitra.addinauth.enums.ClientOrigin;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/** An authenticated add-in bearer token: the principal is the username. */
public class AddinTokenAuthentication extends AbstractAuthenticationToken {

    private final String username;
    private final ClientOrigin clientOrigin;

    public AddinTokenAuthentication(final String username, final ClientOrigin clientOrigin,
                                    final Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.username = username;
        this.clientOrigin = clientOrigin;
        // Marked authenticated at construction because instances are only created after a live
        // access token was found.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        // The token itself is not kept in the authentication, so there are no credentials to
        // return.
        return null;
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    public ClientOrigin getClientOrigin() {
        return clientOrigin;
    }
}
