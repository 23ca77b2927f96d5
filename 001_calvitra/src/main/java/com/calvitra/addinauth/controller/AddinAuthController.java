/*
 * Serves the add-in's token endpoints and its identity endpoint. The token, refresh and logout
 * handlers each pass the request data to AddinAuthService and return its result: 200 with a token
 * response, or 204 for logout. /me reads the AddinTokenAuthentication that the security chain has
 * already placed in the SecurityContextHolder. It then asks UserService for the user's default
 * workspace, their workspaces and each workspace's banner, and builds one response from them. The
 * controller keeps no state of its own.
 */
package com.calvitra.addinauth.controller;

import com.calvitra.addinauth.dto.AddinBannerInfo;
import com.calvitra.addinauth.dto.AddinMeResponse;
import com.calvitra.addinauth.dto.AddinRefreshRequest;
import com.calvitra.addinauth.dto.AddinTokenRequest;
import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.dto.AddinWorkspaceInfo;
import com.calvitra.addinauth.exception.AddinAuthException;
import com.calvitra.addinauth.security.AddinTokenAuthentication;
import com.calvitra.addinauth.service.AddinAuthService;
import com.calvitra.common.service.UserService;
import com.calvitra.dto.BannerProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Add-in auth endpoints. Login, refresh and logout are let through without a token (see
 * AddinSecurityConfiguration); /me needs an authenticated add-in token.
 */
@RestController
@RequestMapping(value = "/api/addin/auth", produces = MediaType.APPLICATION_JSON_VALUE)
public class AddinAuthController {
    private final AddinAuthService authService;
    private final UserService userService;

    /**
     * The qualifier selects the UserService bean registered as "CommonUserService", so another
     * UserService bean cannot be injected here by type.
     */
    @Autowired
    public AddinAuthController(AddinAuthService authService,
            @Qualifier("CommonUserService") UserService userService) {
        this.authService = authService;
        this.userService = userService;
    }

    @PostMapping("/token")
    public ResponseEntity<AddinTokenResponse> token(
            @Valid @RequestBody AddinTokenRequest request,
            HttpServletRequest httpRequest) throws AddinAuthException {
        // A missing User-Agent header gives null, and it is passed to login as null.
        String ua = httpRequest.getHeader("User-Agent");
        String ip = clientIp(httpRequest);
        // Bad credentials reach the caller as an AddinAuthException thrown from this method, not
        // as a response built here.
        return ResponseEntity.ok(authService.login(request.username(), request.password(), ua, ip));
    }

    @PostMapping("/refresh")
    public ResponseEntity<AddinTokenResponse> refresh(@Valid @RequestBody AddinRefreshRequest request)
            throws AddinAuthException {
        // Body validation runs before this point, so the refresh token has already passed the
        // record's constraints.
        return ResponseEntity.ok(authService.refresh(request.refreshToken()));
    }

    @PostMapping("/logout")
    public ResponseEntity<Void> logout(
            @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authHeader,
            @RequestBody(required = false) AddinRefreshRequest body) {
        // authHeader is accepted but not used; only the body's refresh token is passed on.
        if (body != null && body.refreshToken() != null) {
            // A missing body or a missing refresh token skips the service call entirely.
            authService.logout(body.refreshToken());
        }
        // The reply is 204 in every case, whether or not logout was called.
        return ResponseEntity.noContent().build();
    }

    /**
     * Returns the authenticated user's identity plus the workspaces they belong to.
     */
    @GetMapping("/me")
    public ResponseEntity<AddinMeResponse> me() {
        // For /me this is set by the add-in token filter in this request's chain, because sessions
        // are stateless.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Any other authentication type, or none at all, falls through to the 401 below.
        if (auth instanceof AddinTokenAuthentication addinAuth) {
            // The principal is expected to be the username String, and any other type would throw
            // ClassCastException here.
            String username = (String) addinAuth.getPrincipal();
            try {
                Integer currentWorkspaceId = userService.getDefaultWorkspaceId(username);
                // The banner lookup runs once per workspace, so a user in three workspaces causes
                // three getBannerPropertiesOrNull calls.
                List<AddinWorkspaceInfo> workspaces = userService.getUserWorkspaces(username).stream()
                        .map(w -> {
                            BannerProperties bp = userService.getBannerPropertiesOrNull(w.getWorkspaceId());
                            // A workspace with no banner properties gets a null banner rather than
                            // an empty one.
                            AddinBannerInfo banner = bp != null
                                    ? new AddinBannerInfo(bp.getBackground(), bp.getColour(), bp.getEnabled(), bp.getMessage())
                                    : null;
                            return new AddinWorkspaceInfo(w.getWorkspaceId(), w.getWorkspaceName(), w.isActive(), banner);
                        })
                        .toList();
                return ResponseEntity.ok(new AddinMeResponse(
                        username,
                        addinAuth.getClientOrigin().name(),
                        addinAuth.getAuthorities().stream().map(Object::toString).toList(),
                        currentWorkspaceId,
                        workspaces));
            } catch (SQLException e) {
                // A SQLException from any of the lookups gives an empty 500 body, and nothing
                // collected before it is returned.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
            }
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    /**
     * The connecting address. A client's own X-Forwarded-For is not taken; the server applies that
     * header from trusted proxies only (server.forward-headers-strategy).
     */
    private static String clientIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
