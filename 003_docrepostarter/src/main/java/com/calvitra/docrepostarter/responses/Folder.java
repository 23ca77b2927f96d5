/*
 * Read-only folder record. @AllArgsConstructor takes its five fields in declaration order, so
 * reordering them changes the constructor.
 */
package com.calvitra.docrepostarter.responses;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** A folder; path is relative to the site and ends with the folder's name. */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Folder {

    private String id;
    private String name;
    private String path;
    private Integer itemCount;
    private OffsetDateTime lastModified;
}
