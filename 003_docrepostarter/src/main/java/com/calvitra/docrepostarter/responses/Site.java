/*
 * Site record with setters. The three-argument constructor sets only path, name and host, and
 * leaves id, webUrl and lastModified null and pinned false until they are set.
 */
package com.calvitra.docrepostarter.responses;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A site: host (with port when not 443) and server-relative path, e.g. "/sites/proposals". */
@Getter
@Setter
@NoArgsConstructor
public class Site {

    private String id;
    private String name;
    private String path;
    private String host;
    private String webUrl;
    private OffsetDateTime lastModified;
    private boolean pinned;

    public Site(final String path, final String name, final String host) {
        this.path = path;
        this.name = name;
        this.host = host;
    }
}
