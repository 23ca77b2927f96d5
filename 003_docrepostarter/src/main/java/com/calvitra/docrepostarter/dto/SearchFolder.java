/*
 * Search result for a folder and where it sits, built together with SearchItem's fields through
 * @SuperBuilder.
 */
package com.calvitra.docrepostarter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public class SearchFolder extends SearchItem {

    /** Site the folder belongs to, and the folder's path relative to it. */
    private String sitePath;
    private String path;
}
