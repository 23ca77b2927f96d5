/*
 * Manages add-in tokens in the ADDIN_TOKENS table through jOOQ. issue stores an access and a
 * refresh token for a user. authenticate accepts an access token that is unrevoked and unexpired,
 * and consumeRefreshToken lets a refresh token be used once. Each token is stored by its SHA-256
 * hex hash with type, owner and expiry, and lookups hash the presented token the same way.
 */
package com.calvitra.addinauth.service;

import static com.calvitra.documentstore.db.Tables.ADDIN_TOKENS;

import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.enums.ClientOrigin;
import com.calvitra.addinauth.security.AddinTokenAuthentication;
import com.calvitra.spring.VTUserDetailsServiceImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Issues, checks and revokes the add-in's access and refresh tokens. Tokens are random strings
 * handed to the client once; the database keeps only their SHA-256 hashes.
 */
@Service
@RequiredArgsConstructor
public class AddinTokenService {

    static final String ACCESS = "ACCESS";
    static final String REFRESH = "REFRESH";
    /**
     * Access tokens live 15 minutes, so a revoked user's access token can remain usable up to that
     * long unless access tokens are revoked too.
     */
    static final Duration ACCESS_TTL = Duration.ofMinutes(15);
    static final Duration REFRESH_TTL = Duration.ofDays(30);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final DSLContext dsl;
    private final VTUserDetailsServiceImpl userDetailsService;

    /**
     * Both inserts run in one transaction, so a failure leaves neither token stored.
     */
    @Transactional
    public AddinTokenResponse issue(final String username, final String userAgent, final String ip) {
        final String access = store(username, ACCESS, ACCESS_TTL, userAgent, ip);
        final String refresh = store(username, REFRESH, REFRESH_TTL, userAgent, ip);
        return new AddinTokenResponse(access, refresh, "Bearer", ACCESS_TTL.toSeconds());
    }

    /** The authentication of a live access token, with the user's current authorities. */
    public Optional<AddinTokenAuthentication> authenticate(final String accessToken) {
        // The user is reloaded on every request, so changed authorities apply at once, and a user
        // who can no longer be loaded is refused.
        return liveOwner(accessToken, ACCESS).flatMap(this::load)
                .map(user -> new AddinTokenAuthentication(user.getUsername(), ClientOrigin.ADDIN, user.getAuthorities()));
    }

    /** Revokes a live refresh token and returns its owner. */
    @Transactional
    public Optional<String> consumeRefreshToken(final String refreshToken) {
        // Check and revoke share one transaction; a token that is not live is left untouched and
        // yields empty.
        final Optional<String> owner = liveOwner(refreshToken, REFRESH);
        owner.ifPresent(user -> revoke(refreshToken));
        return owner;
    }

    public void revoke(final String token) {
        // Matches by hash alone, whatever the token type; an unknown token updates no rows without
        // error.
        dsl.update(ADDIN_TOKENS).set(ADDIN_TOKENS.REVOKED, true).where(ADDIN_TOKENS.TOKEN_HASH.eq(hash(token))).execute();
    }

    /** Revokes the user's refresh tokens; returns how many were live. */
    public int revokeAllForUser(final String username) {
        return revokeForUser(username, REFRESH);
    }

    public int revokeAccessTokensForUser(final String username) {
        return revokeForUser(username, ACCESS);
    }

    /**
     * Only unrevoked rows are counted, so the result is the number newly revoked. Expired but
     * unrevoked tokens are included.
     */
    private int revokeForUser(final String username, final String type) {
        return dsl.update(ADDIN_TOKENS).set(ADDIN_TOKENS.REVOKED, true)
                .where(ADDIN_TOKENS.USER_NAME.eq(username).and(ADDIN_TOKENS.TOKEN_TYPE.eq(type))
                        .and(ADDIN_TOKENS.REVOKED.isFalse()))
                .execute();
    }

    private String store(final String username, final String type, final Duration ttl, final String userAgent, final String ip) {
        // 32 random bytes encode to 43 base64url characters without padding, since 32 × 8 = 256
        // bits and 256 / 6 rounds up to 43.
        final byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        dsl.insertInto(ADDIN_TOKENS)
                .set(ADDIN_TOKENS.TOKEN_HASH, hash(token))
                .set(ADDIN_TOKENS.TOKEN_TYPE, type)
                .set(ADDIN_TOKENS.USER_NAME, username)
                .set(ADDIN_TOKENS.CLIENT_ORIGIN, ClientOrigin.ADDIN.name())
                .set(ADDIN_TOKENS.USER_AGENT, userAgent)
                .set(ADDIN_TOKENS.IP_ADDRESS, ip)
                .set(ADDIN_TOKENS.EXPIRES_AT, OffsetDateTime.now().plus(ttl))
                .execute();
        // The plain token exists only in this return value; the row holds its hash.
        return token;
    }

    private Optional<String> liveOwner(final String token, final String type) {
        // A token is live when its hash and type match, it is not revoked, and its expiry is still
        // ahead of now.
        return dsl.select(ADDIN_TOKENS.USER_NAME).from(ADDIN_TOKENS)
                .where(ADDIN_TOKENS.TOKEN_HASH.eq(hash(token)).and(ADDIN_TOKENS.TOKEN_TYPE.eq(type))
                        .and(ADDIN_TOKENS.REVOKED.isFalse()).and(ADDIN_TOKENS.EXPIRES_AT.gt(OffsetDateTime.now())))
                .fetchOptional(ADDIN_TOKENS.USER_NAME);
    }

    private Optional<UserDetails> load(final String username) {
        try {
            return Optional.of(userDetailsService.loadUserByUsername(username));
        } catch (UsernameNotFoundException e) {
            return Optional.empty();
        }
    }

    private static String hash(final String token) {
        try {
            // SHA-256 is required on every Java platform, so the catch is not expected to run; the
            // hex output is 64 lowercase characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
