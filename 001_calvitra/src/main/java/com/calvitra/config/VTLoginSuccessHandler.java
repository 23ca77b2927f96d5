/*
 * Spring Security calls this once per successful form sign-in. It reads the previous sign-in time,
 * sets the workspace context and login times, and stores an expiry message in the session when the
 * licence service asks for one. It then redirects to the application root.
 */
package com.calvitra.config;

import com.calvitra.common.ContextManager;
import com.calvitra.common.service.UserService;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.license.service.LicenseService;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * After a form sign-in: the session gets the user's default workspace, the licence expiry message
 * when there is one to show (session attribute expiry-message), and the sign-in times are kept.
 */
@Component
@RequiredArgsConstructor
public class VTLoginSuccessHandler implements AuthenticationSuccessHandler {

    private final LicenseService licenseService;
    private final UserRepository userRepository;
    @Qualifier("CommonUserService")
    private final UserService userService;

    @Override
    public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response,
                                        final Authentication authentication) throws IOException {
        final String username = authentication.getName();
        try {
            // This is read before any login time is updated below, so lastLogin is the previous
            // sign-in and the expiry check measures the gap since then.
            final long lastLogin = userRepository.getLastSignInTime(username);
            final Integer workspaceId = userService.getDefaultWorkspaceId(username);
            // A user with no default workspace gets no context, and only the user's own login time
            // is recorded.
            if (workspaceId == null) {
                userService.updateUserLoginTime(username);
            } else {
                ContextManager.initContext(username, workspaceId);
                userService.updateUserAndWorkspaceLoginTime(username, workspaceId);
            }
            // The workspace's licence is consulted only in cloud mode with a workspace. Otherwise
            // the global licence decides both whether to show a message and which message to show.
            final boolean cloud = SystemUtils.isCloudMode() && workspaceId != null;
            if (cloud ? licenseService.showExpiryMessage(lastLogin, workspaceId) : licenseService.showExpiryMessage(lastLogin)) {
                request.getSession().setAttribute("expiry-message",
                        cloud ? licenseService.getExpiryMessage(workspaceId) : licenseService.getExpiryMessage());
            }
        } catch (SQLException e) {
            // Database errors become an IOException, which the handler signature allows, and the
            // redirect below is then skipped.
            throw new IOException(e);
        }
        // Without an error, every sign-in ends at the context root, for example /app/ when the
        // context path is /app.
        response.sendRedirect(request.getContextPath() + "/");
    }
}
