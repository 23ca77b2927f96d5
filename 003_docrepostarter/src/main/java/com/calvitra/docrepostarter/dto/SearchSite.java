/*
 * Search result for a site, with its server-relative path and its web URL.
 */
package com.calvitra.docrepostarter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public class SearchSite extends SearchItem {

    /** Server-relative path of the site. */
    private String path;
    private String webUrl;
}
