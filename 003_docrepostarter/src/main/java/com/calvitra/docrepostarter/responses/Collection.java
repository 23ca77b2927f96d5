/*
 * Read-only document library record. @AllArgsConstructor takes id, name, path, itemCount and
 * lastModified in declaration order, so reordering the fields changes the constructor.
 */
package com.calvitra.docrepostarter.responses;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** A document library of a site; path is relative to the site, e.g. "/Shared Documents". */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Collection {

    private String id;
    private String name;
    private String path;
    private Integer itemCount;
    private OffsetDateTime lastModified;
}
