/*
 * Filters streamed model text chunk by chunk and carries state between calls only for a trailing
 * high surrogate, so a pictograph split across two chunks is recognized and removed as a whole.
 * Calls must come in stream order on one instance, with flush at the end.
 */
package com.calvitra.visi.service;

/**
 * Removes emoji and other pictographs, their joiners and variation selectors, and control
 * characters (but line breaks and tabs) from streamed text. A high surrogate at the end of a chunk
 * is held back until the next chunk completes it.
 */
class UnicodeStreamSanitizer {

    private String pending = "";

    String sanitize(final String chunk) {
        final String text = pending + chunk;
        pending = "";
        final StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            // Example: "ok" followed by a high surrogate returns "ok" and holds the surrogate
            // back; the next chunk's leading low surrogate then joins it into one code point for
            // keep.
            if (Character.isHighSurrogate(c) && i + 1 == text.length()) {
                pending = String.valueOf(c);
                break;
            }
            final int cp = text.codePointAt(i);
            if (keep(cp)) {
                out.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }

    /** The held-back text: a lone high surrogate is dropped. */
    String flush() {
        pending = "";
        return "";
    }

    private static boolean keep(final int cp) {
        if (cp == '\n' || cp == '\r' || cp == '\t') {
            return true;
        }
        // Line breaks and tabs are tested first because isISOControl would reject them; any
        // surrogate that reaches this check is unpaired.
        if (Character.isISOControl(cp) || Character.getType(cp) == Character.SURROGATE) {
            return false;
        }
        final boolean pictograph = cp >= 0x1F000 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF
                || cp >= 0xFE00 && cp <= 0xFE0F || cp == 0x200D || cp >= 0xE0020 && cp <= 0xE007F;
        return !pictograph;
    }
}
