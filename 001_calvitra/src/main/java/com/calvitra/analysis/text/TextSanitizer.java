/*
 * Normalises text before analysis and returns empty for null input or input that cleans down to
 * nothing.
 */
package com.calvitra.analysis.text;

import java.util.Optional;

import org.springframework.stereotype.Component;

/** Cleans text before it is analysed: control characters out, whitespace runs made one space. */
@Component
public class TextSanitizer {

    /** The cleaned text, or empty when nothing is left to analyse. */
    public Optional<String> sanitizeAndValidate(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String cleaned = text.replaceAll("[\\p{Cc}&&[^\\s]]", "").replaceAll("\\s+", " ").trim();
        return cleaned.isEmpty() ? Optional.empty() : Optional.of(cleaned);
    }
}
