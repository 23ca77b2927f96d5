/*
 * A mutable result row. The constructor sets the text, index, terms, heading path and page, while
 * find, getPlainLanguageInstances and review code assign the section number, name and review
 * fields afterwards.
 */
package com.calvitra.terms;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A paragraph (or sentence, or spreadsheet cell) shown in a term report: its text with the found
 * terms marked, its index, the terms found, its heading path, page, section and name.
 */
@Getter
@Setter
public class ParagraphInfo {
    public String text;
    public int paragraphIndex;
    /**
     * This lists the terms found in this entry, which is one term when hits are split by search
     * term and empty for unmarked paragraphs.
     */
    public List<String> terms;
    public List<String> headingPath;
    public String pageNo;
    public String sectionNumber;
    /**
     * This holds a cell reference such as "B7" for spreadsheets and is null for paragraph rows.
     */
    private String paragraphName;
    /** Review of a shredding report's paragraph: a criticality name (or "UNMARKED") and notes. */
    private String criticality;
    private String reviewNotes;

    public ParagraphInfo(final String text, final int paragraphIndex, final List<String> terms, final List<String> headingPath, final String pageNo) {
        this.text = text;
        this.paragraphIndex = paragraphIndex;
        this.terms = terms;
        this.headingPath = headingPath;
        this.pageNo = pageNo;
    }

    /** The paragraph's id in a shredding export: its index in the document. */
    public int getParagraphId() {
        return paragraphIndex;
    }
}
