/*
 * Fills one name-to-reference map at class load from four Apache Commons Text unescape tables;
 * codeFor then only reads it.
 */
package com.calvitra.nextgen.domain;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.translate.EntityArrays;

/** Named HTML entities and the numeric character references XML understands in their place. */
public final class HtmlEntity {

    private static final Map<String, String> CODES = new HashMap<>();

    static {
        for (Map<CharSequence, CharSequence> map : java.util.List.of(EntityArrays.BASIC_UNESCAPE, EntityArrays.ISO8859_1_UNESCAPE,
                EntityArrays.HTML40_EXTENDED_UNESCAPE, EntityArrays.APOS_UNESCAPE)) {
            map.forEach((entity, character) -> {
                String name = entity.toString();
                // Drops the leading & and trailing ; from the key and writes the first code point
                // in decimal, e.g. &amp; gives key amp and value &#38;; a name found in two tables
                // keeps the later one.
                CODES.put(name.substring(1, name.length() - 1), "&#" + character.toString().codePointAt(0) + ";");
            });
        }
    }

    private HtmlEntity() {
    }

    /** The numeric reference of the entity name (without & and ;), or null when the name is unknown. */
    public static String codeFor(final String name) {
        return CODES.get(name);
    }
}
