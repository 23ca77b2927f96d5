package com.calvitra.collection.domain;

/** The caller of a collection request, taken on the request thread for work that runs later. */
public record RequestContext(String username, Integer workspaceId, int workspaceUserId) {
}
