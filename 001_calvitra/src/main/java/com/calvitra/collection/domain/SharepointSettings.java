/*
 * Lombok data class with getters, setters and both constructors, so Jackson can write it out and
 * read it back; sharepointEnabled is a Boolean and can be null as well as true or false.
 */
package com.calvitra.collection.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The application registration SharePoint is reached with: tenant, client id and secret, the
 * tenant's site URL (e.g. https://contoso.sharepoint.com) and the OAuth redirect URL, which is this
 * program's /sharepoint/callback.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SharepointSettings {

    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String siteUrl;
    private String redirectUrl;
    private Boolean sharepointEnabled;
}
