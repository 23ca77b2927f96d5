/*
 * Implements DocumentConfiguration by fetching the SharepointSettings from
 * SharepointSettingsService on every getter call. This class keeps no copy of the settings, so
 * each call returns whatever the service hands back at that moment.
 */
package com.calvitra.collection.connector;

import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.service.SharepointSettingsService;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Component
public class SharepointConfiguration implements DocumentConfiguration {

    /**
     * Appended to the site URL in getScope. The %20 is an already encoded space, so a site URL S
     * gives S/.default%20offline_access.
     */
    public static final String SCOPE = "/.default%20offline_access";

    private final SharepointSettingsService sharepointSettingsService;

    @Override
    public String getTenant() {
        return getSharepointSettings().getTenantId();
    }

    @Override
    public String getClientId() {
        return getSharepointSettings().getClientId();
    }

    @Override
    public String getRedirectUrl() {
        return getSharepointSettings().getRedirectUrl();
    }

    @Override
    public String getClientSecret() {
        return getSharepointSettings().getClientSecret();
    }

    @Override
    public String getScope() {
        // Plain string concatenation, so a null site URL yields the text null followed by the
        // suffix.
        return getSharepointSettings().getSiteUrl() + SCOPE;
    }

    public SharepointSettings getSharepointSettings() {
        return sharepointSettingsService.getSharepointSettings();
    }
}
