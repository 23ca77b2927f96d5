/*
 * Search result for a document library. It adds where the library sits to SearchItem's fields, and
 * @SuperBuilder lets one builder set both.
 */
package com.calvitra.docrepostarter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public class SearchCollection extends SearchItem {

    /** Site the library belongs to, and the library's path relative to it. */
    private String sitePath;
    private String path;
}
