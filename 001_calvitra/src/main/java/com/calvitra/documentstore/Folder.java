/*
 * Adds XML access to the generated folders row: each call parses the current stats string afresh
 * through XMLUtils, so two calls return independent DOM documents.
 */
package com.calvitra.documentstore;

import com.calvitra.documentstore.db.tables.pojos.Folders;
import com.calvitra.utils.XMLUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.w3c.dom.Document;

/** A legacy folder (a row of folders) with its statistics XML (root DocSet element). */
public class Folder extends Folders {

    /** The stats XML parsed into a new DOM document; changes reach the row only through setStats. */
    @JsonIgnore
    public Document getStatsAsDoc() throws Exception {
        return XMLUtils.parse(getStats());
    }
}
