/*
 * Static helpers for the upload queue: string keys that join user, folder, name and source with
 * underscores, and handling of names numbered as "name (n).ext" for SQL LIKE lookups.
 */
package com.calvitra.queue.util;

import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keys and name patterns of the upload queue. */
public final class QueueUtil {

    /** "name (n).ext": a name numbered because it was already taken in the folder. */
    private static final Pattern INCREMENTED = Pattern.compile("^(.*) \\((\\d+)\\)(\\.[^.]*)?$");

    private QueueUtil() {
    }

    /** The key of a user's documents for a folder in the status map: "username_folder", as getUserProcessingStatus reads it. */
    public static String mainKeyOf(final String username, final Integer folderId) {
        return username + "_" + folderId;
    }

    public static String asDocumentTrackingId(final String username, final String documentName, final FileSourceEnum source) {
        // E.g. user "u1", name "a.pdf", LOCAL gives "u1_a.pdf_LOCAL"; underscores inside the parts
        // are kept as they are.
        return username + "_" + documentName + "_" + source.name();
    }

    public static boolean wasIncremented(final String name) {
        // True for "report (2).pdf" and "notes (10)", false for "report(2).pdf" without the space.
        return INCREMENTED.matcher(name).matches();
    }

    /** A LIKE pattern matching the name with any number: "a (1).docx" gives "a (%).docx". */
    public static String appendLikeFilter(final String name) {
        final Matcher m = INCREMENTED.matcher(name);
        if (!m.matches()) {
            return escape(name);
        }
        // Group 1 is the base name and group 3 the optional extension. Both are escaped but the
        // inserted % is not, so only the number acts as a wildcard.
        return escape(m.group(1)) + " (%)" + (m.group(3) == null ? "" : escape(m.group(3)));
    }

    private static String escape(final String s) {
        // Backslashes are doubled first, so the backslashes added before % and _ are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
