/*
 * Maps the /sharepoint/cloud endpoints for SharePoint settings: reading, saving, testing, the
 * post-test success call, and an authorization check. Each handler forwards straight to a fetch or
 * process method inherited from SharepointControllerBase, which holds the shared logic. This class
 * only supplies the URL prefix and the WEB client-origin requirement.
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

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Slf4j
@Controller
@RequestMapping("/sharepoint/cloud")
@RequireClientOrigin(ClientOrigin.WEB)
public class SharepointCloudController extends SharepointControllerBase {

    /**
     * The single constructor is used by Spring for injection and hands all three services to the
     * base class.
     */
    public SharepointCloudController(ContextManagerService contextManagerService,
                                     ConnectorService connectorService,
                                     SiteService siteService) {
        super(contextManagerService, connectorService, siteService);
    }

    @GetMapping("/settings")
    public ResponseEntity<SharepointSettings> getSharepointSettings() throws JsonProcessingException {
        return fetchSharepointSettings();
    }

    @PostMapping("/save")
    public ResponseEntity<String> updateSharepointSettings(@RequestBody SharepointSettings sharepointSettings) throws JsonProcessingException {
        return processUpdateSharepointSettings(sharepointSettings);
    }

    @PostMapping("/test")
    public ResponseEntity<AuthorizationResponse> testSharepointSettings(HttpServletRequest request, @RequestBody SharepointSettings sharepointSettings) {
        // Both the servlet request and the submitted settings are passed on, so the test runs
        // against settings from the request body rather than the saved ones.
        return processTestSharepointSettings(request, sharepointSettings);
    }

    @PostMapping("/success")
    public ResponseEntity<Void> removeSessionAuthAfterTest(HttpServletRequest request) {
        return processRemoveSessionAuthAfterTest(request);
    }

    @GetMapping("/check")
    public ResponseEntity<String> checkSharepointAuthorization(HttpServletRequest request) {
        return processCheckSharepointAuthorization(request);
    }
}
