/*
 * File record with setters, so fields such as hash can be filled in after construction. The
 * all-args constructor follows field declaration order.
 */
package com.calvitra.docrepostarter.responses;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A file; filePath is its folder's path relative to the site, hash the SHA-256 of its content. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class File {

    private String id;
    private String name;
    private String filePath;
    private Long size;
    private OffsetDateTime lastModified;
    private String hash;
}
