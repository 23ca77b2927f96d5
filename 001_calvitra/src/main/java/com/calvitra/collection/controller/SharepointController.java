/*
 * Exposes SharePoint features as Spring MVC endpoints under /sharepoint: the authorization round
 * trip, browsing sites, collections, folders and files, pinning sites, searching, and reading,
 * saving and testing settings. Each handler binds request parameters, path variables or a JSON
 * body and passes them unchanged to an inherited method, returning whatever that method produces.
 * The class keeps no state of its own, since its three services go straight to the superclass
 * constructor. Handlers that need caller context receive the raw HttpServletRequest, while the
 * settings, enabled and unpin handlers do not.
 */
package com.calvitra.collection.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.addinauth.enums.ClientOrigin;
import com.calvitra.addinauth.security.RequireClientOrigin;
import com.calvitra.collection.domain.AuthorizationResponse;
import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.service.ConnectorService;
import com.calvitra.collection.service.SiteService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.Site;

import jakarta.servlet.http.HttpServletRequest;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The class-level mapping and client-origin annotation cover every handler below, so each route is
 * /sharepoint followed by its own path.
 */
@Slf4j
@Controller
@RequestMapping("/sharepoint")
@RequireClientOrigin(ClientOrigin.WEB)
public class SharepointController extends SharepointControllerBase {

    public SharepointController(ContextManagerService contextManagerService, ConnectorService connectorService,
            SiteService siteService) {
        super(contextManagerService, connectorService, siteService);
    }

    /**
     * returnUrl is required, so Spring rejects a request without it with a 400 before the
     * inherited method runs.
     */
    @GetMapping("/authorization")
    public ResponseEntity<AuthorizationResponse> getAuthorizationUrl(HttpServletRequest httpServletRequest, @RequestParam("returnUrl") String returnUrl) {
        return fetchAuthorizationUrl(httpServletRequest, returnUrl);
    }

    /**
     * Spring MVC treats the returned String as a view name. RedirectAttributes lets the inherited
     * method attach attributes when that name is a redirect, and ApiRequestException propagates to
     * the framework.
     */
    @GetMapping(value = "/callback")
    public final String callback(HttpServletRequest httpServletRequest, RedirectAttributes redirectAttributes) throws ApiRequestException {
        return processCallback(httpServletRequest, redirectAttributes);
    }
    
    /**
     * limit defaults to 50 when omitted, and an omitted nextSkipToken is forwarded as null.
     */
    @GetMapping(value = "/sites")
    public final ResponseEntity<Map<String, Object>> paginatedSites(HttpServletRequest httpServletRequest, @RequestParam(required = false, defaultValue = "50") Integer limit, @RequestParam(required = false) String nextSkipToken) {
        return getPaginatedSites(httpServletRequest, limit, nextSkipToken);
    }
    
    /**
     * Both site parameters are required here and in the folder and file handlers below, which also
     * require path.
     */
    @GetMapping(value = "/collections")
    public final ResponseEntity<List<Map<String, Object>>> collections(HttpServletRequest httpServletRequest, @RequestParam String siteHost, @RequestParam String sitePath) {
        return getCollections(httpServletRequest, siteHost, sitePath);
    }

    @GetMapping(value = "/folders")
    public final ResponseEntity<List<Map<String, Object>>> folders(HttpServletRequest httpServletRequest, @RequestParam String siteHost, @RequestParam String sitePath, @RequestParam String path) {
        return getFolders(httpServletRequest, siteHost, sitePath, path);
    }

    @GetMapping(value = "/files")
    public final ResponseEntity<List<File>> files(HttpServletRequest httpServletRequest, @RequestParam String siteHost, @RequestParam String sitePath, @RequestParam String path) {
        return getFiles(httpServletRequest, siteHost, sitePath, path);
    }

    /**
     * Pinning forwards the request and returns a list of sites, while unpinning below passes only
     * the id and returns no body.
     */
    @PutMapping(value = "/sites/{siteId}/pin")
    public ResponseEntity<List<Site>> pinSite(HttpServletRequest httpServletRequest, @PathVariable String siteId) {
        return processPinSite(httpServletRequest, siteId);
    }

    @DeleteMapping(value = "/sites/{siteId}/pin")
    public ResponseEntity<Void> unpinSite(@PathVariable String siteId) {
        return processUnpinSite(siteId);
    }

    /**
     * Only itemTypes is mandatory, and it binds from repeated or comma-separated values. For
     * example, a request with just itemTypes=file forwards search, dates, author and tags as null,
     * offset as the String "0" and limit as 50.
     */
    @GetMapping(value = "/search")
    public ResponseEntity<Map<String,Object>> searchSharepoint(
            HttpServletRequest httpServletRequest,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) OffsetDateTime dateFrom,
            @RequestParam(required = false) OffsetDateTime dateTo,
            @RequestParam(required = false) String authorName,
            @RequestParam(required = false) List<String> tags,
            @RequestParam List<String> itemTypes,
            @RequestParam(required = false, defaultValue = "0") String offset,//NOSONAR
            @RequestParam(required = false, defaultValue = "50") Integer limit) {
        return processSearchSharepoint(httpServletRequest, search, dateFrom, dateTo, authorName, tags, itemTypes, offset, limit);
    }

    /**
     * Settings are read and written as SharepointSettings, and a JsonProcessingException from the
     * inherited methods is not caught here.
     */
    @GetMapping("/settings")
    public ResponseEntity<SharepointSettings> getSharepointSettings() throws JsonProcessingException {
        return fetchSharepointSettings();
    }

    @PostMapping("/save")
    public ResponseEntity<String> updateSharepointSettings(@RequestBody SharepointSettings sharepointSettings) throws JsonProcessingException {
        return processUpdateSharepointSettings(sharepointSettings);
    }

    /**
     * Testing takes both the request and the posted settings and returns an AuthorizationResponse,
     * like the /authorization handler.
     */
    @PostMapping("/test")
    public ResponseEntity<AuthorizationResponse> testSharepointSettings(HttpServletRequest request, @RequestBody SharepointSettings sharepointSettings) {
        return processTestSharepointSettings(request, sharepointSettings);
    }

    /**
     * The /success handler takes no body and answers with an empty response.
     */
    @PostMapping("/success")
    public ResponseEntity<Void> removeSessionAuthAfterTest(HttpServletRequest request) {
        return processRemoveSessionAuthAfterTest(request);
    }

    @GetMapping("/check")
    public ResponseEntity<String> checkSharepointAuthorization(HttpServletRequest request) {
        return processCheckSharepointAuthorization(request);
    }

    /**
     * The enabled handler needs no request context and returns the Boolean produced by the
     * inherited check.
     */
    @GetMapping("/enabled")
    public ResponseEntity<Boolean> isSharepointEnabled() {
        return checkIfSharepointEnabled();
    }

}
