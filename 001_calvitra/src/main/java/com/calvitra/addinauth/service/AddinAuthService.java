/*
 * Handles add-in sign-in, renewal and sign-out on top of AddinTokenService. Login loads the user,
 * checks the password with the configured PasswordEncoder and requires the USER authority before
 * issuing a token pair. Refresh consumes the old refresh token before issuing new ones, so each
 * refresh token works once.
 */
package com.calvitra.addinauth.service;

import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.exception.AddinAuthException;
import com.calvitra.enums.Roles;
import com.calvitra.spring.VTUserDetailsServiceImpl;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/** Add-in sign-in: checks the user's password and hands out tokens. */
@Service
@RequiredArgsConstructor
public class AddinAuthService {

    /**
     * The same message for an unknown user and a wrong password keeps callers from telling which
     * one failed.
     */
    private static final String REFUSED = "Invalid username or password";

    private final VTUserDetailsServiceImpl userDetailsService;
    private final PasswordEncoder passwordEncoder;
    private final AddinTokenService addinTokenService;

    /** Signs in a user who holds the USER role. */
    public AddinTokenResponse login(final String username, final String password, final String userAgent, final String ip)
            throws AddinAuthException {
        final UserDetails user;
        try {
            user = userDetailsService.loadUserByUsername(username);
        } catch (UsernameNotFoundException e) {
            throw new AddinAuthException(REFUSED);
        }
        // A user with no stored password can never sign in this way.
        if (user.getPassword() == null || !passwordEncoder.matches(password, user.getPassword())) {
            throw new AddinAuthException(REFUSED);
        }
        // The role check comes after the password check, so this message, which names the user, is
        // only seen with correct credentials.
        if (user.getAuthorities().stream().noneMatch(a -> Roles.UserRoles.USER.getAuthority().equals(a.getAuthority()))) {
            throw new AddinAuthException("The user " + username + " is not an active user");
        }
        return addinTokenService.issue(user.getUsername(), userAgent, ip);
    }

    /** Swaps a live refresh token for a new pair; the old refresh token stops working. */
    public AddinTokenResponse refresh(final String refreshToken) throws AddinAuthException {
        final String username = addinTokenService.consumeRefreshToken(refreshToken)
                .orElseThrow(() -> new AddinAuthException("Invalid or expired refresh token"));
        // Renewed tokens are stored without user agent or IP, as none are passed.
        return addinTokenService.issue(username, null, null);
    }

    public void logout(final String refreshToken) {
        // Only the row matching this token's hash is revoked; the access token issued alongside it
        // stays usable until it expires.
        addinTokenService.revoke(refreshToken);
    }
}
