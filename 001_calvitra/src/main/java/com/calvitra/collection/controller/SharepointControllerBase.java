/*
 * Serves the SharePoint features: OAuth sign-in, browsing sites, collections, folders and files,
 * pinning sites, search, and connector settings. Most data methods hand
 * connectorService.handleRequest a lambda that receives an access token and a refresh token, calls
 * a service, and turns a checked ApiRequestException into a logged ApiRequestRuntimeException that
 * keeps the cause. The third argument maps the raw response to the body. Username and workspace ID
 * come from contextManagerService and are read before handleRequest runs, so each lambda captures
 * fixed values. The settings-test methods and processRemoveSessionAuthAfterTest share state
 * through the HTTP session.
 */
package com.calvitra.collection.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.collection.domain.AuthorizationResponse;
import com.calvitra.collection.domain.SharepointSearchParams;
import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.exception.ApiRequestRuntimeException;
import com.calvitra.collection.mapper.SharepointMapper;
import com.calvitra.collection.service.ConnectorService;
import com.calvitra.collection.service.SiteService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Slf4j
@RequiredArgsConstructor
public abstract class SharepointControllerBase {

  /**
   * Supplies the current request's username and workspace ID; every method that needs identity
   * reads them here rather than taking them as parameters.
   */
  private final ContextManagerService contextManagerService;
  private final ConnectorService connectorService;
  private final SiteService siteService;

  /**
   * ERROR_ constants are log messages and FAILED_ constants become exception messages, so each
   * failure gets one logged text and one text that is propagated.
   */
  public static final String USER_IS_NOT_AUTHENTICATED = "User is not authenticated";
  public static final String USER_IS_AUTHENTICATED = "User is authenticated";
  public static final String ERROR_RETRIEVING_PAGINATED_SHAREPOINT_SITES =
      "Error retrieving paginated sharepoint sites";
  public static final String FAILED_TO_RETRIEVE_PAGINATED_SITES =
      "Failed to retrieve paginated sites";
  public static final String ERROR_RETRIEVING_SHAREPOINT_COLLECTIONS =
      "Error retrieving sharepoint collections";
  public static final String FAILED_TO_RETRIEVE_COLLECTIONS = "Failed to retrieve collections";
  public static final String ERROR_RETRIEVING_FOLDERS = "Error retrieving folders";
  public static final String FAILED_TO_RETRIEVE_FOLDERS = "Failed to retrieve folders";
  public static final String ERROR_RETRIEVING_FILES = "Error retrieving files";
  public static final String FAILED_TO_RETRIEVE_FILES = "Failed to retrieve files";
  public static final String API_REQUEST_ERROR_WHILE_SEARCHING_SHAREPOINT =
      "API request error while searching Sharepoint";
  public static final String FAILED_TO_SEARCH_ON_SHAREPOINT_DUE_TO_API_ERROR =
      "Failed to search on Sharepoint due to API error";
  /**
   * The {} placeholder is filled by SLF4J with the site ID passed to log.error.
   */
  public static final String ERROR_PROCESSING_PIN_REQUEST_FOR_SITE_ID =
      "Error processing pin request for site id {}";
  public static final String AN_UNEXPECTED_ERROR_OCCURRED_WHILE_PINNING_THE_SITE =
      "An unexpected error occurred while pinning the site";

  /**
   * Always answers 200. processRequest gets the return URL first, so the authorization URL and the
   * authenticated flag are read only after the request has been processed.
   */
  protected ResponseEntity<AuthorizationResponse> fetchAuthorizationUrl(
      HttpServletRequest httpServletRequest, @RequestParam("returnUrl") String returnUrl) {

    connectorService.processRequest(httpServletRequest, returnUrl);

    // Set the authorization URL in the response body
    return ResponseEntity.ok()
        .body(
            new AuthorizationResponse(
                connectorService.getAuthorizationUrl(httpServletRequest),
                connectorService.isUserAuthenticated(httpServletRequest.getSession())));
  }

  protected String processCallback(
      HttpServletRequest httpServletRequest, RedirectAttributes redirectAttributes)
      throws ApiRequestException {
    // Unlike the data methods, a checked ApiRequestException is not wrapped here; it propagates to
    // the subclass caller.
    return connectorService.processCallback(httpServletRequest, redirectAttributes);
  }

  /**
   * When bound from the query string, limit defaults to 50 and nextSkipToken may be absent; both
   * are passed unchanged to the site service.
   */
  protected ResponseEntity<Map<String, Object>> getPaginatedSites(HttpServletRequest httpServletRequest,
      @RequestParam(required = false, defaultValue = "50") Integer limit,
      @RequestParam(required = false) String nextSkipToken) {
    var user = contextManagerService.getContext().getUsername();
    var workspaceId = contextManagerService.getContext().getWorkspaceId();
    return connectorService.handleRequest(
        httpServletRequest,
        (accessToken, refreshToken) -> {
          // The checked exception is caught inside the lambda, logged, and rethrown unchecked with
          // the original as its cause.
          try {
            return siteService.getPaginatedSites(workspaceId, user,
                accessToken, refreshToken, limit, nextSkipToken);
          } catch (ApiRequestException e) {
            log.error(ERROR_RETRIEVING_PAGINATED_SHAREPOINT_SITES, e);
            throw new ApiRequestRuntimeException(FAILED_TO_RETRIEVE_PAGINATED_SITES, e);
          }
        },
        SharepointMapper::mapSitesResponse);
  }

  protected ResponseEntity<List<Map<String, Object>>> getCollections(
      HttpServletRequest httpServletRequest, String siteHost, String sitePath) {

    return connectorService.handleRequest(
        httpServletRequest,
        (accessToken, refreshToken) -> {
          try {
            // The Site is built only from the path and host, with an empty string as its middle
            // argument, because only those two values come from the caller.
            return connectorService.getCollections(new Site(sitePath, "", siteHost), accessToken, refreshToken);
          } catch (ApiRequestException e) {
            log.error(ERROR_RETRIEVING_SHAREPOINT_COLLECTIONS, e);
            throw new ApiRequestRuntimeException(FAILED_TO_RETRIEVE_COLLECTIONS, e);
          }
        },
        response -> SharepointMapper.mapCollectionResponse(response, siteHost, sitePath));
  }

  protected ResponseEntity<List<Map<String, Object>>> getFolders(
      HttpServletRequest httpServletRequest, String siteHost, String sitePath, String path) {
    return connectorService.handleRequest(
        httpServletRequest,
        (accessToken, refreshToken) -> {
          try {
            // The folder path is passed next to the site, so the lookup is scoped to that path
            // within the site.
            return connectorService.getFolders(path, new Site(sitePath, "", siteHost),
                accessToken, refreshToken);
          } catch (ApiRequestException e) {
            log.error(ERROR_RETRIEVING_FOLDERS, e);
            throw new ApiRequestRuntimeException(FAILED_TO_RETRIEVE_FOLDERS, e);
          }
        },
        response -> SharepointMapper.mapFoldersResponse(response, siteHost, sitePath, path));
  }

  protected ResponseEntity<List<File>> getFiles(
      HttpServletRequest httpServletRequest, String siteHost, String sitePath, String path) {

    return connectorService.handleRequest(
        httpServletRequest,
        (accessToken, refreshToken) -> {
          try {
            return connectorService.getFiles(path, new Site(sitePath, "", siteHost),
                accessToken, refreshToken);
          } catch (ApiRequestException e) {
            log.error(ERROR_RETRIEVING_FILES, e);
            throw new ApiRequestRuntimeException(FAILED_TO_RETRIEVE_FILES, e);
          }
        },
        FilesResponse::getFiles);
  }

  /**
   * Pinning goes through the token flow, and the resulting SitesResponse is reduced to its list of
   * sites as the body.
   */
  protected ResponseEntity<List<Site>> processPinSite(HttpServletRequest httpServletRequest,
      String siteId) {
    var username = contextManagerService.getContext().getUsername();
    var workspaceId = contextManagerService.getContext().getWorkspaceId();

    return connectorService.handleRequest(
        httpServletRequest,
        (accessToken, refreshToken) -> {
          try {
            return siteService.pinSite(workspaceId, username, accessToken, refreshToken, siteId);
          } catch (ApiRequestException e) {
            // siteId fills the message placeholder, and e, the last argument, is logged as the
            // throwable with its stack trace.
            log.error(ERROR_PROCESSING_PIN_REQUEST_FOR_SITE_ID, siteId, e);
            throw new ApiRequestRuntimeException(AN_UNEXPECTED_ERROR_OCCURRED_WHILE_PINNING_THE_SITE,
                e);
          }
        }, SitesResponse::getSites);
  }

    /**
     * Needs no tokens and bypasses handleRequest; the unpin is keyed by username and site ID
     * alone. Success is 204, an IllegalArgumentException becomes 400, and any other exception
     * propagates.
     */
    protected ResponseEntity<Void> processUnpinSite(String siteId) {
        var username = contextManagerService.getContext().getUsername();

        try {
            siteService.unpinSite(username, siteId);
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid request to unpin site", e);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }

    protected ResponseEntity<Map<String, Object>> processSearchSharepoint(
        HttpServletRequest httpServletRequest,
        String search, OffsetDateTime dateFrom, OffsetDateTime dateTo,
        String authorName, List<String> tags, List<String> itemTypes,
        String offset, Integer limit) {

        var username = contextManagerService.getContext().getUsername();
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Pinned sites are loaded once, before the token flow, and passed into the search
        // parameters. The argument order here is username then workspaceId.
        var pinnedSites = siteService.getPinnedSites(username,workspaceId);
        return connectorService.handleRequest(
                httpServletRequest,
                (accessToken, refreshToken) -> {
                    try {
                      // All filters, paging values, identity and both tokens travel in one
                      // SharepointSearchParams object built fresh on each call of the lambda.
                      return connectorService.searchSharepoint(SharepointSearchParams.builder()
                          .pinnedSites(pinnedSites)
                          .search(search).dateFrom(dateFrom).dateTo(dateTo)
                          .authorName(authorName).tags(tags).itemTypes(itemTypes)
                          .offset(offset).limit(limit).workspaceId(workspaceId).username(username)
                          .accessToken(accessToken).refreshToken(refreshToken)
                          .build());
                    } catch (ApiRequestException e) {
                        log.error(API_REQUEST_ERROR_WHILE_SEARCHING_SHAREPOINT, e);
                        throw new ApiRequestRuntimeException(FAILED_TO_SEARCH_ON_SHAREPOINT_DUE_TO_API_ERROR, e);
                    }
                },
                SharepointMapper::mapSearchSitesResponse
        );
    }

    protected ResponseEntity<SharepointSettings> fetchSharepointSettings() throws JsonProcessingException {
      // If no settings are stored, the empty Optional becomes a 200 response with a null body.
      return ResponseEntity.ok(connectorService.getSharepointSettings().orElse(null));
    }

    protected ResponseEntity<String> processUpdateSharepointSettings(SharepointSettings sharepointSettings)
        throws JsonProcessingException {
        var username = contextManagerService.getContext().getUsername();

        // Settings are saved together with the username of the current context. The reply is an
        // empty 200 even though the declared body type is String.
        connectorService.updateInsertSharepointSettings(username, sharepointSettings);

        return ResponseEntity.ok().build();
    }

    protected ResponseEntity<AuthorizationResponse> processTestSharepointSettings(
        HttpServletRequest request, SharepointSettings sharepointSettings) {

        // The redirect URL comes from the submitted settings, not from stored ones. The redirect
        // settings are then attached to the request, so the test authorization URL below is built
        // from the submitted values.
        connectorService.processRequest(request, sharepointSettings.getRedirectUrl());
        connectorService.setSharepointRedirectSettings(request, sharepointSettings);

        return ResponseEntity.ok()
            .body(new AuthorizationResponse(
                connectorService.getAuthorizationUrlTest(request, sharepointSettings),
                connectorService.isUserAuthenticated(request.getSession())
            ));
    }

    protected ResponseEntity<Void> processRemoveSessionAuthAfterTest(HttpServletRequest request) {
      // getSession() creates a session if none exists, so this returns 200 even when there was
      // nothing to remove.
      request.getSession().removeAttribute("isAuthenticated");
      request.getSession().removeAttribute("settingsRedirect");
      return ResponseEntity.ok().build();
    }

    protected ResponseEntity<String> processCheckSharepointAuthorization(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // An unauthenticated session is reported as 500 with a text message, not as 401.
        if (!connectorService.isUserAuthenticated(session)) {
            return ResponseEntity.internalServerError().body(USER_IS_NOT_AUTHENTICATED);
        }
        return ResponseEntity.ok(USER_IS_AUTHENTICATED);
    }

    protected ResponseEntity<Boolean> checkIfSharepointEnabled() {
        try {
            var sharepointSettingsOpt= connectorService.getSharepointSettings();
            // True only when settings exist and their enabled flag is set. An empty Optional
            // short-circuits before get() is called.
            return ResponseEntity.ok(sharepointSettingsOpt.isPresent() && sharepointSettingsOpt.get().getSharepointEnabled());
        } catch (Exception e) {
            // Any failure while reading settings yields 500 with the body false, so callers always
            // get a boolean.
            return ResponseEntity.internalServerError().body(false);
        }
    }

}
