/*
 * Handles SharePoint sign-in through the OAuth authorization code flow and runs token-backed
 * SharePoint calls for the controllers. Sign-in needs this order of calls. First processRequest
 * stores the return URL. Then an authorization URL is built with a fresh state value kept in the
 * session, and for a settings test setSharepointRedirectSettings stores the unsaved settings as
 * well. Finally processCallback checks the state, trades the code for tokens and marks the session
 * authenticated. After that, handleRequest passes the session's tokens to a call such as
 * getCollections and stores any tokens that call refreshed.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.connector.SharepointConfiguration;
import com.calvitra.collection.domain.SharepointSearchParams;
import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.exception.ApiRequestRuntimeException;
import com.calvitra.collection.exception.SharepointAuthenticationRequiredException;
import com.calvitra.collection.repository.SharepointSettingsRepository;
import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.SearchResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.TokenResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * SharePoint sign-in (OAuth authorization code) and the token-backed calls of the SharePoint
 * controllers. The tokens live in the user's HTTP session; a call that had to refresh them hands
 * the new ones back and they replace the stored ones.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ConnectorService {

    /**
     * Session attribute names. These are public so that other classes can read the same session
     * entries.
     */
    public static final String IS_AUTHENTICATED = "isAuthenticated";
    public static final String SETTINGS_REDIRECT = "settingsRedirect";
    public static final String RETURN_URL = "sharepointReturnUrl";
    public static final String ACCESS_TOKEN = "sharepointAccessToken";
    public static final String REFRESH_TOKEN = "sharepointRefreshToken";
    public static final String EXPIRES_IN = "sharepointExpiresIn";
    /**
     * Asks the authorization endpoint to return a code, and to return it in the query string,
     * which is where processCallback reads code, state and error.
     */
    private static final String RESPONSE_TYPE = "code";
    private static final String RESPONSE_MODE = "query";
    /**
     * Set by withState and removed in processCallback, so each state value can complete one
     * callback at most.
     */
    private static final String OAUTH_STATE = "sharepointOAuthState";

    private final SharepointConnector sharepointConnector;
    private final SharepointConfiguration sharepointConfiguration;
    private final SharepointSettingsRepository sharepointSettingsRepository;

    /** Remembers where the browser goes once the callback has stored the tokens. */
    public void processRequest(final HttpServletRequest request, final String returnUrl) {
        // Read back in processCallback, which falls back to "/" when no return URL was stored.
        request.getSession().setAttribute(RETURN_URL, returnUrl);
    }

    /** The authorization URL of the saved settings; a settings test still pending in the session is dropped. */
    public String getAuthorizationUrl(final HttpServletRequest request) {
        // Drops settings left in the session by an earlier test, so the callback uses the saved
        // configuration instead.
        request.getSession().removeAttribute(SETTINGS_REDIRECT);
        return withState(request.getSession(), sharepointConnector.getAuthorizationUrl(new AuthorizationUrlRequest(sharepointConfiguration.getTenant(),
                sharepointConfiguration.getClientId(), sharepointConfiguration.getScope(), RESPONSE_TYPE,
                sharepointConfiguration.getRedirectUrl(), RESPONSE_MODE)));
    }

    /** The authorization URL of settings not saved yet (settings test). */
    public String getAuthorizationUrlTest(final HttpServletRequest request, final SharepointSettings settings) {
        // The scope is the site URL followed by the SCOPE constant, the same way processCallback
        // builds it for the token request. Only setSharepointRedirectSettings makes the callback
        // use these settings. Without that call, the code is traded using the saved settings
        // instead.
        return withState(request.getSession(), sharepointConnector.getAuthorizationUrl(new AuthorizationUrlRequest(settings.getTenantId(),
                settings.getClientId(), settings.getSiteUrl() + SharepointConfiguration.SCOPE, RESPONSE_TYPE,
                settings.getRedirectUrl(), RESPONSE_MODE)));
    }

    /** Keeps the settings under test in the session, so the callback signs in with them. */
    public void setSharepointRedirectSettings(final HttpServletRequest request, final SharepointSettings settings) {
        // The settings stay in the session after the callback, so later callbacks keep using them
        // until getAuthorizationUrl removes them.
        request.getSession().setAttribute(SETTINGS_REDIRECT, settings);
    }

    public boolean isUserAuthenticated(final HttpSession session) {
        // A missing attribute is null and therefore counts as not authenticated.
        return Boolean.TRUE.equals(session.getAttribute(IS_AUTHENTICATED));
    }

    /**
     * The OAuth redirect: trades the code for tokens, keeps them in the session and sends the
     * browser back to the URL given when the authorization started. A refusal from the login page
     * goes back there with its error.
     */
    public String processCallback(final HttpServletRequest request, final RedirectAttributes redirectAttributes)
            throws ApiRequestException {
        final HttpSession session = request.getSession();
        final String returnUrl = Optional.ofNullable((String) session.getAttribute(RETURN_URL)).orElse("/");
        final String error = request.getParameter("error");
        // A refusal returns to the stored return URL with the error as a redirect attribute, and
        // no token request is made.
        if (error != null) {
            log.warn("SharePoint authorization refused: {} {}", error, request.getParameter("error_description"));
            redirectAttributes.addAttribute("error", error);
            return "redirect:" + returnUrl;
        }
        final String code = request.getParameter("code");
        final Object state = session.getAttribute(OAUTH_STATE);
        // The state is removed before it is checked, so a second callback with the same state
        // fails.
        session.removeAttribute(OAUTH_STATE);
        // Without a code, a stored state or a matching state, the browser goes home without tokens
        // and without an error.
        if (code == null || state == null || !state.equals(request.getParameter("state"))) {
            return "redirect:/";
        }
        // Uses the settings under test when the session holds a SharepointSettings object there,
        // and the saved configuration otherwise.
        final SharepointSettings settings = session.getAttribute(SETTINGS_REDIRECT) instanceof SharepointSettings tested
                ? tested : sharepointConfiguration.getSharepointSettings();
        // If the token exchange fails, the ApiRequestException propagates and the session is not
        // marked authenticated.
        final AccessTokenResponse tokens = sharepointConnector.getAccessToken(new AccessTokenRequest(
                settings.getTenantId(), settings.getClientId(), settings.getSiteUrl() + SharepointConfiguration.SCOPE,
                settings.getRedirectUrl(), code, settings.getClientSecret()));
        // The tokens are stored before the flag, so handleRequest never sees the flag set without
        // an access token.
        storeTokens(session, tokens);
        session.setAttribute(IS_AUTHENTICATED, true);
        return "redirect:" + returnUrl;
    }

    /**
     * Runs a call with the session's tokens and maps its result. Without tokens, or when SharePoint
     * refuses them even after a refresh, the user has to authorize again (401).
     */
    public <T, R> ResponseEntity<R> handleRequest(final HttpServletRequest request,
                                                  final BiFunction<String, String, T> call,
                                                  final Function<T, R> mapper) {
        final HttpSession session = request.getSession();
        final String accessToken = (String) session.getAttribute(ACCESS_TOKEN);
        // Both the flag and an access token are required. handleRequest clears them together after
        // a 401.
        if (!isUserAuthenticated(session) || accessToken == null) {
            throw new SharepointAuthenticationRequiredException("SharePoint authorization is required");
        }
        final T result;
        try {
            // The call receives the access token and the refresh token, which can be null. The
            // calls below pass the refresh token on so the connector can renew the access token.
            result = call.apply(accessToken, (String) session.getAttribute(REFRESH_TOKEN));
        } catch (ApiRequestRuntimeException e) {
            // Only a 401, carried as the cause of an ApiRequestRuntimeException, signs the user
            // out of SharePoint. Any other failure is rethrown and leaves the session's tokens
            // untouched.
            if (e.getCause() instanceof ApiRequestException cause && cause.getResponseCode() == 401) {
                session.removeAttribute(IS_AUTHENTICATED);
                session.removeAttribute(ACCESS_TOKEN);
                session.removeAttribute(REFRESH_TOKEN);
                throw new SharepointAuthenticationRequiredException("SharePoint refused the session's tokens");
            }
            throw e;
        }
        // Only a result that is a TokenResponse with an access token replaces the stored tokens.
        // Other result types leave the session unchanged.
        if (result instanceof TokenResponse tokens && tokens.getAccessToken() != null) {
            storeTokens(session, tokens);
        }
        return ResponseEntity.ok(mapper.apply(result));
    }

    public CollectionsResponse getCollections(final Site site, final String accessToken, final String refreshToken)
            throws ApiRequestException {
        // Tenant, client id, scope and client secret come from the saved configuration, and the
        // tokens come from the caller.
        return sharepointConnector.getCollections(new CollectionsRequest(site, accessToken,
                sharepointConfiguration.getTenant(), sharepointConfiguration.getClientId(),
                sharepointConfiguration.getScope(), refreshToken, sharepointConfiguration.getClientSecret()));
    }

    public FoldersResponse getFolders(final String path, final Site site, final String accessToken,
                                      final String refreshToken) throws ApiRequestException {
        return sharepointConnector.getFolders(new FoldersRequest(site, path, accessToken,
                sharepointConfiguration.getTenant(), sharepointConfiguration.getClientId(),
                sharepointConfiguration.getScope(), refreshToken, sharepointConfiguration.getClientSecret()));
    }

    public FilesResponse getFiles(final String path, final Site site, final String accessToken,
                                  final String refreshToken) throws ApiRequestException {
        // FilesRequest takes the access token first and path and site last, an order that differs
        // from FoldersRequest.
        return sharepointConnector.getFiles(new FilesRequest(accessToken, sharepointConfiguration.getTenant(),
                sharepointConfiguration.getClientId(), sharepointConfiguration.getScope(), refreshToken,
                sharepointConfiguration.getClientSecret(), path, site));
    }

    /**
     * Tenant, client id, secret and site URL come from the stored settings and the scope from the
     * configuration. The tokens come from the parameters, not from the session.
     */
    public SearchResponse searchSharepoint(final SharepointSearchParams params) throws ApiRequestException {
        final SearchRequest.SearchFilters filters = SearchRequest.SearchFilters.builder()
                .search(params.getSearch()).dateFrom(params.getDateFrom()).dateTo(params.getDateTo())
                .author(params.getAuthorName()).tags(params.getTags()).itemTypes(params.getItemTypes())
                .build();
        final SearchRequest.SearchPaging paging = SearchRequest.SearchPaging.builder()
                .offset(params.getOffset()).limit(params.getLimit()).build();
        final SharepointSettings settings = sharepointConfiguration.getSharepointSettings();
        // The pinned sites are passed next to the request rather than inside it.
        return sharepointConnector.search(params.getPinnedSites(), new SearchRequest(settings.getTenantId(),
                settings.getClientId(), sharepointConfiguration.getScope(), settings.getClientSecret(), filters, paging,
                settings.getSiteUrl(), params.getRefreshToken(), params.getAccessToken()));
    }

    public Optional<SharepointSettings> getSharepointSettings() throws JsonProcessingException {
        return sharepointSettingsRepository.find();
    }

    public void updateInsertSharepointSettings(final String username, final SharepointSettings settings)
            throws JsonProcessingException {
        sharepointSettingsRepository.save(username, settings);
    }

    private static String withState(final HttpSession session, final String url) {
        // A new random state per URL overwrites any earlier one, so only the callback of the most
        // recently issued URL passes the check.
        final String state = UUID.randomUUID().toString();
        session.setAttribute(OAUTH_STATE, state);
        // Appends the state with & when the URL already has a query and with ? otherwise. For
        // example, authorize?client_id=c becomes authorize?client_id=c&state=<uuid>.
        return url + (url.contains("?") ? "&" : "?") + "state=" + state;
    }

    private static void storeTokens(final HttpSession session, final TokenResponse tokens) {
        session.setAttribute(ACCESS_TOKEN, tokens.getAccessToken());
        // A response without a refresh token keeps the one already stored, so later refreshes can
        // still use it.
        if (tokens.getRefreshToken() != null) {
            session.setAttribute(REFRESH_TOKEN, tokens.getRefreshToken());
        }
        session.setAttribute(EXPIRES_IN, tokens.getExpiresIn());
    }
}
