/*
 * A static helper that delegates to Apache Commons Text's HTML 4 escaping, which also turns
 * ampersands and double quotes into entities.
 */
package com.calvitra.security;

import org.apache.commons.text.StringEscapeUtils;

/** Escaping of text written into pages, against cross-site scripting. */
public final class XSS {

    private XSS() {
    }

    /** The text with HTML's special characters as entities ("&lt;b&gt;" for "<b>"); null stays null. */
    public static String escapeHtml(final String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
