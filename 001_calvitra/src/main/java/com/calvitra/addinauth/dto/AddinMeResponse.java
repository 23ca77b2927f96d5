package com.calvitra.addinauth.dto;

import java.util.List;

/**
 * Response body for GET /me — identifies the authenticated user, the token's client
 * origin, the granted authorities, the current workspace and the workspaces the user
 * belongs to.
 */
public record AddinMeResponse(
        String username,
        String clientOrigin,
        List<String> authorities,
        Integer currentWorkspaceId,
        List<AddinWorkspaceInfo> workspaces
) {}
