/*
 * Builds an in-memory DOM document whose root is the headings list; each addHeading appends one
 * element, in call order. The DOM builder is created in the constructor, and a configuration
 * failure there becomes an unchecked IllegalStateException.
 */
package com.calvitra.report;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A document's headings as a "Headings" element holding one "Heading" element per heading
 * (attributes level, paragraph, size, wordCount, status; the text as its first, CDATA, child).
 * The list carries the attribute "available" once headings were found.
 */
public class DocHeadingMap {

    private final Document document;
    private final Element headingList;

    public DocHeadingMap() {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        headingList = document.createElement("Headings");
        document.appendChild(headingList);
    }

    public Element getHeadingList() {
        return headingList;
    }

    /** Adds a heading at the end of the list and marks the list available. */
    public Element addHeading(final String text, final int level, final int paragraphIndex, final int size, final int wordCount) {
        final Element heading = document.createElement("Heading");
        // The text goes in a CDATA section so markup characters in it are kept as written.
        heading.appendChild(document.createCDATASection(text));
        heading.setAttribute(TermListManager.LEVEL, String.valueOf(level));
        heading.setAttribute("paragraph", String.valueOf(paragraphIndex));
        heading.setAttribute("size", String.valueOf(size));
        heading.setAttribute("wordCount", String.valueOf(wordCount));
        // A heading passes only with a positive word count: wordCount 0 gives "fail", 5 gives
        // "pass".
        heading.setAttribute(TermListManager.STATUS, wordCount > 0 ? "pass" : "fail");
        headingList.appendChild(heading);
        // Set on every add, so a list to which nothing was added never carries the attribute.
        headingList.setAttribute("available", "true");
        return heading;
    }
}
