/*
 * getContext resolves in a fixed order: the request attribute, then the authenticated user's
 * session copy, then a newly built context. It caches the result on the request, so later calls in
 * the same request skip the lookups. initContext is the only method that writes the session and
 * thread copies. Repositories are fetched from the application context on each use, because a
 * static class has no injected fields.
 */
package com.calvitra.common;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.repository.WorkspaceRepository;
import com.calvitra.entity.Context;
import com.calvitra.usermanagement.Workspace;
import com.calvitra.utils.ApplicationContextUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The user and workspace the current work runs for. On a request thread the context lives in the
 * request (and in the session once it has been set there); otherwise, on worker threads, it lives
 * in the thread. A request with no context set gets one from its authenticated user: the workspace
 * named by the X-Workspace-Id header when the user is an active member of it, else the user's
 * default workspace.
 */
public final class ContextManager {

    public static final String WORKSPACE_HEADER = "X-Workspace-Id";
    /**
     * The fully qualified class name of Context is the key for both the request attribute and the
     * session attribute.
     */
    private static final String ATTRIBUTE = Context.class.getName();
    /**
     * Used only on threads with no bound request. Nothing here removes the value, so a thread
     * keeps its last context until initContext runs on it again.
     */
    private static final ThreadLocal<Context> THREAD_CONTEXT = new ThreadLocal<>();

    private ContextManager() {
    }

    public static Context getContext() {
        final HttpServletRequest request = currentRequest();
        // Outside a request the thread's value is returned as it is, which may be null.
        if (request == null) {
            return THREAD_CONTEXT.get();
        }
        // A context already resolved or set for this request wins, even if authentication has
        // changed since.
        if (request.getAttribute(ATTRIBUTE) instanceof Context context) {
            return context;
        }
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // With no real user there is no context, and the result is null rather than an exception.
        if (auth == null || !auth.isAuthenticated() || auth instanceof AnonymousAuthenticationToken) {
            return null;
        }
        // Passing false reads an existing session but never creates one.
        final HttpSession session = request.getSession(false);
        Context context = session == null ? null : (Context) session.getAttribute(ATTRIBUTE);
        // A session copy made for a different user name is ignored, so a change of user within one
        // session gets a fresh context; that fresh context is stored on the request only, not in
        // the session.
        if (context == null || !auth.getName().equals(context.getUsername())) {
            context = new Context(auth.getName(), requestedWorkspace(auth.getName(), request), newRequestId());
        }
        request.setAttribute(ATTRIBUTE, context);
        return context;
    }

    public static Context initContext(final String username, final int workspaceId) {
        // Loads the workspace by id; if none exists, the context is built with a null workspace.
        return initContext(username, bean(WorkspaceRepository.class).getWorkspaceDetails(workspaceId), newRequestId());
    }

    public static Context initContext(final String username, final Workspace workspace, final String debugRequestId) {
        final Context context = new Context(username, workspace, debugRequestId);
        final HttpServletRequest request = currentRequest();
        // With no request the context goes to the thread. With a request it replaces the request's
        // copy and, only if a session already exists, the session's copy as well, so later
        // requests in that session find it.
        if (request == null) {
            THREAD_CONTEXT.set(context);
        } else {
            request.setAttribute(ATTRIBUTE, context);
            final HttpSession session = request.getSession(false);
            if (session != null) {
                session.setAttribute(ATTRIBUTE, context);
            }
        }
        return context;
    }

    private static Workspace requestedWorkspace(final String username, final HttpServletRequest request) {
        final WorkspaceRepository workspaces = bean(WorkspaceRepository.class);
        final String header = request.getHeader(WORKSPACE_HEADER);
        // The regex allows 1 to 9 digits, so parseInt cannot overflow: 999999999 fits in an int,
        // while 9999999999 would not. A non-numeric header, or one naming a workspace where the
        // user is not an active member, falls back to the default workspace.
        if (header != null && header.matches("\\d{1,9}") && workspaces.isActiveMember(username, Integer.parseInt(header))) {
            return workspaces.getWorkspaceDetails(Integer.parseInt(header));
        }
        final Integer defaultWorkspace = bean(UserRepository.class).getDefaultWorkspaceId(username);
        // A user with no default workspace gets a null workspace, not an exception.
        return defaultWorkspace == null ? null : workspaces.getWorkspaceDetails(defaultWorkspace);
    }

    private static HttpServletRequest currentRequest() {
        // Request attributes that are not servlet-based count as no request.
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest() : null;
    }

    private static <T> T bean(final Class<T> type) {
        return ApplicationContextUtils.getApplicationContext().getBean(type);
    }

    private static String newRequestId() {
        // The first 8 characters of a random UUID's text are its first 8 hex digits, giving a
        // short id for tracing.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
