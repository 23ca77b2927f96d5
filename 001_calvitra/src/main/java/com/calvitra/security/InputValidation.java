/*
 * Holds one static name check built on a precompiled pattern; the class cannot be instantiated.
 */
package com.calvitra.security;

import java.util.regex.Pattern;

/** Checks on names users give to things. */
public final class InputValidation {

    // letters, digits, spaces and common punctuation; no path, markup or wildcard characters
    private static final Pattern VALID_NAME = Pattern.compile("[\\p{L}\\p{N} _.,'()&+#@!\\[\\]{}-]{1,255}");

    private InputValidation() {
    }

    public static boolean isValidName(final String name) {
        // matches() needs the whole name to fit the pattern, so "Q3 (draft)" passes and "a/b"
        // fails. Blank names and any ".." are refused although spaces and dots are allowed.
        return name != null && !name.isBlank() && VALID_NAME.matcher(name).matches() && !name.contains("..");
    }
}
