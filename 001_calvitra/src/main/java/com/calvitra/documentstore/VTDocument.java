/*
 * Gives generated document rows a natural order, so lists of them can be sorted directly.
 */
package com.calvitra.documentstore;

import com.calvitra.documentstore.db.tables.pojos.Documents;

import java.util.Comparator;

/** A document of a legacy folder (a row of documents); documents sort by their position in the folder. */
public class VTDocument extends Documents implements Comparable<VTDocument> {

    /**
     * Sorts by position, then by id, with nulls last in both. Positions 2, null, 1 sort as 1, 2,
     * null, and equal positions fall back to id.
     */
    private static final Comparator<VTDocument> ORDER = Comparator
            .comparing(VTDocument::getPosition, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(VTDocument::getId, Comparator.nullsLast(Comparator.naturalOrder()));

    @Override
    public int compareTo(final VTDocument other) {
        return ORDER.compare(this, other);
    }
}
