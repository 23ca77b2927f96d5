/*
 * Joins live SharePoint site data with pins kept in the local repository. Every connector call is
 * built by sitesRequest from the caller's tokens plus the fixed connector configuration. Listing
 * fetches one page from SharePoint, then marks each site pinned when its id is among the user's
 * pins in that workspace. Pinning reads the site from SharePoint first and stores that snapshot.
 * Unpinning touches only the repository.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.connector.SharepointConfiguration;
import com.calvitra.collection.repository.PinnedSiteRepository;
import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** SharePoint sites: the paged list (with the user's pins marked) and pinning. */
@Service
@RequiredArgsConstructor
public class SiteService {

    private final SharepointConnector sharepointConnector;
    private final SharepointConfiguration sharepointConfiguration;
    private final PinnedSiteRepository pinnedSiteRepository;

    /**
     * limit and skipToken pass through unchanged to the connector for paging.
     */
    public SitesResponse getPaginatedSites(final Integer workspaceId, final String username, final String accessToken,
                                           final String refreshToken, final Integer limit, final String skipToken)
            throws ApiRequestException {
        final SitesResponse sites = sharepointConnector.getPaginatedSites(sitesRequest(accessToken, refreshToken, limit, skipToken));
        // Pins are gathered into a set of ids so that each site's check is one hash lookup: a page
        // of 50 sites against 10 pins costs 50 lookups, not 500 comparisons.
        final Set<String> pinned = getPinnedSites(username, workspaceId).stream().map(Site::getId).collect(Collectors.toSet());
        // The connector's response is changed in place, and that same object, with its tokens, is
        // what the caller receives.
        sites.getSites().forEach(site -> site.setPinned(pinned.contains(site.getId())));
        return sites;
    }

    /** Pins the site, as SharePoint describes it now; answers the user's pinned sites. */
    public SitesResponse pinSite(final Integer workspaceId, final String username, final String accessToken,
                                 final String refreshToken, final String siteId) throws ApiRequestException {
        // There is no paging here, so limit and skipToken are null.
        final SitesResponse site = sharepointConnector.getSiteById(sitesRequest(accessToken, refreshToken, null, null), siteId);
        // Only the first site of the response is stored, so an empty site list would make get(0)
        // throw IndexOutOfBoundsException.
        pinnedSiteRepository.pin(username, workspaceId, siteId, site.getSites().get(0));
        // The answer holds the full pinned list and no skip token, plus whatever tokens and expiry
        // the connector gave back, so the caller can keep using them.
        return new SitesResponse(getPinnedSites(username, workspaceId), null, site.getAccessToken(),
                site.getRefreshToken(), site.getExpiresIn());
    }

    public void unpinSite(final String username, final String siteId) {
        // unpin reports how many rows it removed, and zero becomes an IllegalArgumentException;
        // the workspace is not passed, so the match is by user and site only.
        if (pinnedSiteRepository.unpin(username, siteId) == 0) {
            throw new IllegalArgumentException("Site " + siteId + " is not pinned");
        }
    }

    public List<Site> getPinnedSites(final String username, final Integer workspaceId) {
        return pinnedSiteRepository.findPinnedSites(username, workspaceId);
    }

    private SitesRequest sitesRequest(final String accessToken, final String refreshToken, final Integer limit,
                                      final String skipToken) {
        // Tenant, client id, scope and secret come from configuration, and the site URL from the
        // saved settings; only the tokens and the paging values vary per call.
        return new SitesRequest(accessToken, sharepointConfiguration.getSharepointSettings().getSiteUrl(),
                sharepointConfiguration.getTenant(), sharepointConfiguration.getClientId(),
                sharepointConfiguration.getScope(), refreshToken, sharepointConfiguration.getClientSecret(), limit, skipToken);
    }
}
