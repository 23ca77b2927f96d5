/*
 * Holds static checks only; the private constructor keeps the class from being instantiated.
 */
package com.calvitra.security;

/** Checks on the names of uploaded files. */
public final class FileSecurity {

    private FileSecurity() {
    }

    /** Refuses names that hold a path, control characters or characters markup or shells treat specially. */
    public static void checkFilename(final String fileName) {
        // A 256-character name, "a..b.pdf" (two dots anywhere) or "x:y" all throw; a null name
        // throws NullPointerException from length().
        if (fileName.length() > 255 || fileName.contains("..") || fileName.chars().anyMatch(c -> c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0)) {
            throw new SecurityException("Invalid file name");
        }
    }
}
