/*
 * Generic table contract; the detailed implementation takes the acronym extractor as D and returns
 * a list of tables.
 */
package com.calvitra.docx;

/** Builds the report's table(s) of type R, fitting the writable page width, from the data D. */
public interface AcronymWordTable<D, R> {

    /**
     * The width is in twips, twentieths of a point, so 1440 make an inch.
     */
    R fill(int writableWidthTwips, D data);
}
