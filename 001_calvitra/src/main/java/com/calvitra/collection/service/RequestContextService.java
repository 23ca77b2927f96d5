/*
 * Resolves the current context through ContextManagerService and adds the workspace user id looked
 * up from that context's workspace and user name; the request argument is not read.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.RequestContext;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entity.Context;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Builds the RequestContext of a request from its signed-in user and workspace. */
@Service
@RequiredArgsConstructor
public class RequestContextService {

    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    public RequestContext buildRequestContext(final HttpServletRequest request) {
        final Context context = contextManagerService.getContext();
        // The membership lookup reuses the context's own workspace id and user name, so a user
        // with no active membership there gets AccessDeniedException instead of a result.
        return new RequestContext(context.getUsername(), context.getWorkspaceId(),
                workspaceUsersRepository.getWorkspaceUserId(context.getWorkspaceId(), context.getUsername()));
    }
}
