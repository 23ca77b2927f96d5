/*
 * Immutable holder built with Lombok's builder and read through getters; any field the builder
 * leaves unset stays null.
 */
package com.calvitra.collection.domain;

import com.calvitra.docrepostarter.responses.Site;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A SharePoint search as the user asked it, with the user's pinned sites and tokens. */
@Getter
@Builder
public class SharepointSearchParams {

    private final List<Site> pinnedSites;
    private final String search;
    private final OffsetDateTime dateFrom;
    private final OffsetDateTime dateTo;
    private final String authorName;
    private final List<String> tags;
    private final List<String> itemTypes;
    /**
     * The offset is text and limit an Integer, so paging carries what the caller gave and either
     * may be null.
     */
    private final String offset;
    private final Integer limit;
    private final Integer workspaceId;
    private final String username;
    private final String accessToken;
    private final String refreshToken;
}
