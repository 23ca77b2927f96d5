package com.calvitra.collection.domain;

/** Where to send the browser to authorize SharePoint, and whether this session already is. */
public record AuthorizationResponse(String url, boolean authenticated) {
}
