/*
 * Reads, upserts and deletes a user's pinned SharePoint sites with jOOQ, turning rows back into
 * connector Site objects marked pinned. Reads and pins are scoped to user and workspace, while
 * unpinning matches only user and site id, across workspaces.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.Tables.SHAREPOINT_PINNED_SITE;

import com.calvitra.docrepostarter.responses.Site;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The SharePoint sites a user pinned in a workspace. */
@Repository
@RequiredArgsConstructor
public class PinnedSiteRepository {

    private final DSLContext dsl;

    public List<Site> findPinnedSites(final String username, final Integer workspaceId) {
        // Oldest pin first, then by site id when two were pinned at the same time.
        return dsl.selectFrom(SHAREPOINT_PINNED_SITE)
                .where(SHAREPOINT_PINNED_SITE.USER_NAME.eq(username))
                .and(SHAREPOINT_PINNED_SITE.WORKSPACE_ID.eq(workspaceId))
                .orderBy(SHAREPOINT_PINNED_SITE.PINNED_AT, SHAREPOINT_PINNED_SITE.SITE_ID)
                .fetch(r -> {
                    // The constructor takes path, name and host in that order; id and web URL are
                    // set after.
                    final Site site = new Site(r.getPath(), r.getName(), r.getHost());
                    site.setId(r.getSiteId());
                    site.setWebUrl(r.getWebUrl());
                    // Every row here is a pin, so the flag is always true on sites read by this
                    // method.
                    site.setPinned(true);
                    return site;
                });
    }

    /** Pins the site, or refreshes its name and address when it is pinned already. */
    public void pin(final String username, final Integer workspaceId, final String siteId, final Site site) {
        // The stored id is the siteId argument, not site.getId(). A second pin of the same primary
        // key rewrites name, host, path and web URL but leaves PINNED_AT alone, so the site keeps
        // its place in the order.
        dsl.insertInto(SHAREPOINT_PINNED_SITE)
                .set(SHAREPOINT_PINNED_SITE.USER_NAME, username)
                .set(SHAREPOINT_PINNED_SITE.WORKSPACE_ID, workspaceId)
                .set(SHAREPOINT_PINNED_SITE.SITE_ID, siteId)
                .set(SHAREPOINT_PINNED_SITE.NAME, site.getName())
                .set(SHAREPOINT_PINNED_SITE.HOST, site.getHost())
                .set(SHAREPOINT_PINNED_SITE.PATH, site.getPath())
                .set(SHAREPOINT_PINNED_SITE.WEB_URL, site.getWebUrl())
                .onConflictOnConstraint(SHAREPOINT_PINNED_SITE.getPrimaryKey()).doUpdate()
                .set(SHAREPOINT_PINNED_SITE.NAME, site.getName())
                .set(SHAREPOINT_PINNED_SITE.HOST, site.getHost())
                .set(SHAREPOINT_PINNED_SITE.PATH, site.getPath())
                .set(SHAREPOINT_PINNED_SITE.WEB_URL, site.getWebUrl())
                .execute();
    }

    /** Unpins the site in every workspace of the user; the number of pins removed. */
    public int unpin(final String username, final String siteId) {
        // E.g. a site pinned in two workspaces returns 2; one never pinned returns 0.
        return dsl.deleteFrom(SHAREPOINT_PINNED_SITE)
                .where(SHAREPOINT_PINNED_SITE.USER_NAME.eq(username))
                .and(SHAREPOINT_PINNED_SITE.SITE_ID.eq(siteId))
                .execute();
    }
}
