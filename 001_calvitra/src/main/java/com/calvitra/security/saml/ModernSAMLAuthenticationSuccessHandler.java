package com.calvitra.security.saml;

import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.service.RedirectService;
import com.calvitra.common.service.UserService;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.enums.Roles;
import com.calvitra.license.service.LicenseService;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import lombok.Generated;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class ModernSAMLAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(ModernSAMLAuthenticationSuccessHandler.class);

    private final VTUserDetailsServiceImpl vtUserDetailsServiceImpl;

    private final LicenseService licenseService;

    @Qualifier("SystemAdminWorkspaceRepository")
    private final WorkspaceRepository workspaceRepository;

    private final UserRepository userRepository;

    @Qualifier("CommonUserService")
    private final UserService userService;

    private final RedirectService redirectService;

    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    public ModernSAMLAuthenticationSuccessHandler(VTUserDetailsServiceImpl vtUserDetailsServiceImpl,
                                                  LicenseService licenseService,
                                                  WorkspaceRepository workspaceRepository,
                                                  UserRepository userRepository,
                                                  UserService userService,
                                                  RedirectService redirectService) {
        this.vtUserDetailsServiceImpl = vtUserDetailsServiceImpl;
        this.licenseService = licenseService;
        this.workspaceRepository = workspaceRepository;
        this.userRepository = userRepository;
        this.userService = userService;
        this.redirectService = redirectService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {

        final String username = authentication.getName();

        // Retrieve all workspaces for the user from DB, not from the saml response
        List<WorkspacesRecord> workspaces;

        try {
            workspaces = workspaceRepository.getUserWorkspaces(username);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // System Admin users
        if (workspaces.isEmpty() && authentication.getAuthorities().stream().anyMatch(auth ->
                auth.getAuthority().equals(Roles.SystemRoles.SYSTEM_ADMIN.getAuthority()))) {

            updateUserLoginTime(username);

            if (SystemUtils.isCloudMode()) {
                redirectStrategy.sendRedirect(request, response, "/#/cloud-admin");
            } else {
                redirectService.redirect(request, response);
            }
            return;
        }

        // Customer Success users
        if (workspaces.isEmpty() && authentication.getAuthorities().stream().anyMatch(auth ->
                auth.getAuthority().equals(Roles.SystemRoles.CUSTOMER_SUCCESS.getAuthority()))) {
            updateUserLoginTime(username);
            redirectStrategy.sendRedirect(request, response, "/#/reports/tracking");
            return;
        }

        // Feature Flag Admin users
        if (workspaces.isEmpty() && authentication.getAuthorities().stream().anyMatch(auth ->
                auth.getAuthority().equals(Roles.SystemRoles.FEATURE_FLAG.getAuthority()))) {
            updateUserLoginTime(username);
            redirectStrategy.sendRedirect(request, response, "/#/feature-flags");
            return;
        }

        // Access denied
        if (workspaces.isEmpty()) {
            accessDenied(request, response, username);
            return;
        }

        // Regular Workspace users
        try {
            int workspaceId = userService.getDefaultWorkspaceId(username);
            final UserDetails user = (UserDetails) vtUserDetailsServiceImpl.loadUserByNameAndWorkspace(username, workspaceId);
            Set<String> authorities = AuthorityUtils.authorityListToSet(user.getAuthorities());
            ContextManager.initContext(username, workspaceId);
            long lastLogin = userRepository.getLastSignInTime(username);
            boolean showMessage = SystemUtils.isCloudMode() ? licenseService.showExpiryMessage(lastLogin, workspaceId) : licenseService.showExpiryMessage(lastLogin);
            if (showMessage) {
                String expiryMessage = SystemUtils.isCloudMode() ? licenseService.getExpiryMessage(workspaceId) : licenseService.getExpiryMessage();
                HttpSession session = request.getSession();
                session.setAttribute("expiry-message", expiryMessage);
            }
            if (authorities.isEmpty()) {
                accessDenied(request, response, username);
            } else {
                updateUserAndWorkspaceLoginTime(username, workspaceId);
                vtUserDetailsServiceImpl.setAuthentication(request, response);
                redirectService.redirect(request, response);
            }
        } catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    public void accessDenied(HttpServletRequest request, HttpServletResponse response, String username) {
        try {
            final JSONObject adm = new JSONObject();
            adm.put("title", "You are not setup as an active CalviTra Docs user.");
            adm.put("description", "The user " + username + " is not an active CalviTra Docs user.");
            adm.put("footer", "Contact your internal CalviTra Docs administrator to request access.");
            redirectStrategy.sendRedirect(request, response, "/#/exception/access-denied/" + Base64.getEncoder().encodeToString(adm.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            log.error(CommonUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    public void updateUserAndWorkspaceLoginTime(String username, int defaultWorkspaceId) {
        try {
            userService.updateUserAndWorkspaceLoginTime(username, defaultWorkspaceId);
        } catch(Exception ex) {
            log.error(CommonUtils.getStackTrace(ex));
        }
    }

    public void updateUserLoginTime(String username) {
        try {
            userService.updateUserLoginTime(username);
        } catch(Exception ex) {
            log.error(ex.getMessage());
        }
    }
}
