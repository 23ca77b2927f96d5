/*
 * Tracks and ends user sessions through a Spring Security SessionRegistry held in a static field,
 * so static helpers can reach it as well as the bean. Expiring a session only marks its registry
 * entry. The next request on that session is caught by isSessionExpired(req, res), which clears
 * the security context, invalidates the HTTP session and answers with an error status or a
 * redirect. A small bounded map of per-user status codes lets that error carry a reason. Expiring
 * a user also unlocks that user's editing locks across many services and revokes add-in tokens,
 * and every registry access here is synchronized on the registry object.
 */
package com.calvitra.session;

import com.calvitra.addinauth.service.AddinTokenService;
import com.calvitra.config.HttpBasicSecurityConfiguration;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionary.service.DictionaryTypesService;
import com.calvitra.exception.dictionary.DictionaryException;
import com.calvitra.nextgen.service.acronym.AcronymReportLockService;
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityLockService;
import com.calvitra.nextgen.service.amendment.AmendmentProposalLockService;
import com.calvitra.nextgen.service.documenteditor.OpportunityDocumentEditorLockService;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorLockService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingLockService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingLockService;
import com.calvitra.prompts.service.PromptCategoriesLockService;
import com.calvitra.proposaloutline.service.ProposalOutlineLockService;
import com.calvitra.settings.service.AcronymIgnoreListService;
import com.calvitra.settings.service.CollectionCategoriesService;
import com.calvitra.settings.service.ContractCategoriesService;
import com.calvitra.settings.service.DiscoveryIgnoreListService;
import com.calvitra.settings.service.ReadabilityConfigurationService;
import com.calvitra.utils.CommonUtils;
import com.calvitra.watchwords.service.WatchWordListService;
import com.calvitra.watchwords.service.WatchwordListCategoriesService;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Component
@Qualifier("VTSessionManager")
@RequiredArgsConstructor
@Slf4j
public class SessionManager {

    /**
     * Non-standard status values. getInvalidSessionMessage returns whatever code was stored for a
     * user and falls back to 401 when none was stored.
     */
    public static final int SESSION_EXPIRED_BY_PERMISSIONS = 901;
    public static final int SESSION_EXPIRED_BY_ADMIN = 902;

    /**
     * Once a 51st distinct user is added, the entry inserted earliest is evicted, so memory stays
     * bounded even if stored codes are never read.
     */
    public static final int INVALID_SESSIONS_MAP_LIMIT = 50;
    // Bounded map of pending HTTP status codes per user; the eldest entry is dropped past the limit
    private static final Map<String, Integer> invalidSessions = Collections.synchronizedMap(new LinkedHashMap<String, Integer>() {
    	// LinkedHashMap calls this after each put, and returning true removes exactly one eldest
    	// entry.
    	@Override
 	    protected boolean removeEldestEntry(Map.Entry eldest) {
 	        return size() > INVALID_SESSIONS_MAP_LIMIT;
 	    }
    });

    /**
     * Static methods use this field, so they need setMySessReg to have run first; synchronizing on
     * a null field throws NullPointerException.
     */
    public static SessionRegistry theSessionRegistry;

    @Autowired
    @Lazy
    public void setMySessReg(SessionRegistry sessionRegistry) {
        this.theSessionRegistry = sessionRegistry;
    }

    /**
     * Usernames are matched case-insensitively. A principal that is neither a User nor a String
     * yields null and never matches, and a null username argument throws. Passing false leaves out
     * sessions already marked expired.
     */
    public List<SessionInformation> getAllActiveSessions(String username) {
    	synchronized (theSessionRegistry) {
            return theSessionRegistry.getAllPrincipals().stream()
                .filter(principal -> username.equalsIgnoreCase(getPrincipalUsername(principal)))
                .flatMap(principal -> theSessionRegistry.getAllSessions(principal, false).stream())
                .collect(Collectors.toList());
        }
    }

    /**
     * True when at least one unexpired session exists for the name.
     */
    public boolean isUserLoggedIn(String username) {
        return !getAllActiveSessions(username).isEmpty();
    }

    /**
     * An id unknown to the registry counts as not expired, so such a request is passed through.
     */
    public static boolean isSessionExpired(String sessionId) {
        synchronized (theSessionRegistry) {
            return Optional.ofNullable(theSessionRegistry.getSessionInformation(sessionId))
                .map(SessionInformation::isExpired)
                .orElse(false);
        }
    }

    /**
     * Returns null when the registry has no entry for the id.
     */
    public static Object getPrincipalFromSession(String sessionId) {
        synchronized (theSessionRegistry) {
            return Optional.ofNullable(theSessionRegistry.getSessionInformation(sessionId))
                .map(SessionInformation::getPrincipal)
                .orElse(null);
        }
    }

    /**
     * Locks are released even when the user has no active session. A failed release is only logged
     * and does not stop token revocation. Token revocation runs outside the registry lock, and if
     * revokeAllForUser throws, the access-token call is skipped because both share one try.
     */
    public void expireUserSessions(String user) {
        synchronized (theSessionRegistry) {
            getAllActiveSessions(user).forEach(SessionInformation::expireNow);
            try {
                releaseAllLocksForUser(user);
            } catch (Exception e) {
                log.info(CommonUtils.getStackTrace(e));
            }
        }
        try {
            int revoked = addinTokenService.revokeAllForUser(user);
            addinTokenService.revokeAccessTokensForUser(user);
            log.info("Revoked {} add-in refresh tokens and all access tokens for user {}", revoked, user);
        } catch (Exception e) {
            log.warn("Failed to revoke add-in tokens for user {}: {}", user, e.getMessage());
        }
    }

    /**
     * Only marks sessions expired; locks and add-in tokens are left untouched.
     */
    public void expireJolokiaUserSessions(String user) {
        synchronized (theSessionRegistry) {
            getAllActiveSessions(user).forEach(SessionInformation::expireNow);
        }
    }

    /**
     * Each call passes false to unlock everything the user holds in one service. Calls run in this
     * order, and the first exception aborts the remaining services. The dictionary service takes
     * its arguments in reverse order.
     */
    private void releaseAllLocksForUser(String username) throws DictionaryException, SQLException {
        dictionaryService.updateAllLocksForUser(username, false);
        discoveryIgnoreListService.updateAllLocksForUser(false, username);
        readabilityConfigurationService.updateAllLocksForUser(false, username);
        acronymIgnoreListService.updateAllLocksForUser(false, username);
        dictionaryTypesService.updateAllLocksForUser(false, username);
        opportunityDocumentEditorLockService.updateAllLocksForUser(false, username);
        proposalDocumentEditorLockService.updateAllLocksForUser(false, username);
        amendmentOpportunityLockService.updateAllLocksForUser(false, username);
        amendmentProposalLockService.updateAllLocksForUser(false, username);
        opportunityShreddingLockService.updateAllLocksForUser(false, username);
        proposalShreddingLockService.updateAllLocksForUser(false, username);
        proposalOutlineLockService.updateAllLocksForUser(false, username);
        acronymReportLockService.updateAllLocksForUser(false, username);
        promptCategoriesLockService.updateAllLocksForUser(false, username);
        collectionCategoriesService.updateAllLocksForUser(false, username);
        contractCategoriesService.updateAllLocksForUser(false, username);
        watchWordListService.updateAllLocksForUser(false, username);
        watchwordListCategoriesService.updateAllLocksForUser(false, username);
    }

    /**
     * Works per session, so a principal with three live sessions has its locks released three
     * times. A principal of another type reaches releaseAllLocksForUser with a null username.
     */
    public void expireAllSessions() {
        synchronized (theSessionRegistry) {
            theSessionRegistry.getAllPrincipals().forEach(p ->
                theSessionRegistry.getAllSessions(p, false).forEach(s -> {
                    s.expireNow();
                    try {
                        String username = getPrincipalUsername(p);
                        releaseAllLocksForUser(username);
                    } catch (Exception e) {
                        log.info("Could not expire session for user {}", p);
                    }
                    log.info("Session expired for User {} session: {}", p, s.getSessionId());
                })
            );
        }
    }


    /**
     * Returns null for any principal type other than User or String.
     */
    public static String getPrincipalUsername(Object principal) {
        String username = null;
        if (principal instanceof User) {
            username = ((User) principal).getUsername();
        } else if (principal instanceof String) {
            username = (String) principal;
        }
        return username;
    }

    /**
     * Returns true only when this method has already written the response, and the caller should
     * then stop. An expired session on an unprotected URL returns false and is left intact.
     */
    public static boolean isSessionExpired(ServletRequest req, ServletResponse res) throws IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        HttpSession session = request.getSession(false);
        if (session != null) {
            boolean isExpired = isSessionExpired(session.getId());
            if (isExpired) {
                // The principal is read before the session is torn down, for the status-code
                // lookup below.
                Object principal = getPrincipalFromSession(session.getId());
                AntPathMatcher matcher = new AntPathMatcher();
                // Check if URL is protected or not
                boolean isProtectedUrl = Arrays.stream(HttpBasicSecurityConfiguration.unprotectedUrls)
                    .noneMatch(p -> matcher.match(p, request.getRequestURI()));
                if (isProtectedUrl) {
                    // getSession() returns the existing session here, since it was non-null above.
                    // Clearing both the stored context and the thread's authentication keeps this
                    // request from running as the old user.
                    request.getSession().removeAttribute("SPRING_SECURITY_CONTEXT");
                    SecurityContextHolder.getContext().setAuthentication(null);
                    // invalidate throws IllegalStateException on an already invalidated session,
                    // which is harmless here.
                    try {
                        session.invalidate();
                    } catch (Exception e) {
                        // Ignore
                    }
                    // Any X-Requested-With value, not only XMLHttpRequest, selects the status-code
                    // path.
                    boolean isAjaxRequest = request.getHeader("X-Requested-With") != null;
                    if (isAjaxRequest) {
                        String username = getPrincipalUsername(principal);
                        // The stored code is sent once and then removed, so later AJAX requests
                        // for that user get 401.
                        response.sendError(getInvalidSessionMessage(username));
                        removeInvalidSessionMessage(username);
                    } else {
                        URL url = new URL(request.getRequestURL().toString());
                        response.sendRedirect("https://" + url.getHost());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Instance entry point for callers holding the bean, delegating to the static check.
     */
    public boolean sessionExpired(ServletRequest req, ServletResponse res) throws IOException {
        return isSessionExpired(req, res);
    }

    /**
     * For example, a stored 902 returns 902, and a user with no entry returns 401.
     */
    public static int getInvalidSessionMessage(String username) {
    	return invalidSessions.get(username) != null ? invalidSessions.get(username) 
    			: HttpStatus.UNAUTHORIZED.value();
    }

    /**
     * Removing before putting moves an existing user to the newest position, because a plain put
     * on an insertion-ordered map keeps the old position and eviction would treat the update as
     * old.
     */
    public static void addInvalidSessionMessage(String username, int httpStatusCode) {
    	if (invalidSessions.containsKey(username)) {
    		invalidSessions.remove(username);
    	}
    	invalidSessions.put(username, httpStatusCode);
    }

    public static void removeInvalidSessionMessage(String username) {
    	invalidSessions.remove(username);
    }

	/**
	 * The final fields below are filled by the Lombok-generated constructor, in declaration order,
	 * and most are used only by releaseAllLocksForUser.
	 */
	private final DictionaryService dictionaryService;

	private final DiscoveryIgnoreListService discoveryIgnoreListService;

	private final ReadabilityConfigurationService readabilityConfigurationService;

	private final AcronymIgnoreListService acronymIgnoreListService;

	private final DictionaryTypesService dictionaryTypesService;

	private final ProposalDocumentEditorLockService proposalDocumentEditorLockService;

	private final OpportunityDocumentEditorLockService opportunityDocumentEditorLockService;

	private final AmendmentProposalLockService amendmentProposalLockService;

	private final AmendmentOpportunityLockService amendmentOpportunityLockService;

	private final OpportunityShreddingLockService opportunityShreddingLockService;

	private final ProposalShreddingLockService proposalShreddingLockService;

	private final ProposalOutlineLockService proposalOutlineLockService;

	private final AcronymReportLockService acronymReportLockService;

	private final PromptCategoriesLockService promptCategoriesLockService;

	private final CollectionCategoriesService collectionCategoriesService;

	private final ContractCategoriesService contractCategoriesService;

	private final WatchWordListService watchWordListService;

	private final WatchwordListCategoriesService watchwordListCategoriesService;

	/**
	 * Used only by expireUserSessions, to revoke add-in refresh and access tokens.
	 */
	private final AddinTokenService addinTokenService;
}
