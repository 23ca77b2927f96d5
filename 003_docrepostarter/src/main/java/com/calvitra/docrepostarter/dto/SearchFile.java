/*
 * Search result for a file, with the site and folder it sits in, its type and its author.
 * @SuperBuilder builds it together with SearchItem's fields.
 */
package com.calvitra.docrepostarter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public class SearchFile extends SearchItem {

    /** Site the file belongs to, and its folder's path relative to it (as File.filePath). */
    private String sitePath;
    private String path;
    private String fileType;
    private String author;
}
