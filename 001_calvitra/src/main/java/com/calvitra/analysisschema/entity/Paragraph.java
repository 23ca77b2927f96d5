/*
 * Carries one paragraph's text, counts and place (page, section, numbering symbol, heading, table)
 * as JSON; null fields are left out when written and unknown ones skipped when read.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One paragraph of an analysed document, in document order. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Paragraph {
    private int index;
    /**
     * An Integer, unlike index and the counts, so a paragraph with no known page stays null and is
     * left out of the JSON.
     */
    private Integer pageNumber;
    private String sectionNumber;
    private String text;
    private int wordCount;
    private int sentenceCount;
    private Numbering numbering;
    /** Of a heading: its level (1 for h1); the paragraph queries take rows above 0 for headings. */
    private Integer level;
    /** The text of the heading the paragraph is under (its own, for a heading). */
    private String heading;
    /** Of a table cell's paragraph: the table's index in the document. */
    private Integer tableId;
}
