/*
 * Builds the one-line text of an activity entry from an event number, a user, and an optional
 * document, folder and detail.
 */
package com.calvitra.entity;

import java.util.StringJoiner;

/** Text of a workspace activity entry. */
public final class AnalysisEvent {

    private AnalysisEvent() {
    }

    /** "Event 1 by alice: document 'a.docx', folder 'Bids', detail" with the empty parts left out. */
    public static String generateEventDescription(final int event, final String documentName, final String folderName,
                                                  final String detail, final String username) {
        // The joiner's prefix holds the event and user, so a description with any parts reads like
        // "Event 3 by bob: folder 'X'".
        final StringJoiner parts = new StringJoiner(", ", "Event " + event + " by " + username + ": ", "");
        // With no parts the joiner would print only the prefix, ending in ": "; the empty value
        // drops the colon.
        parts.setEmptyValue("Event " + event + " by " + username);
        if (documentName != null && !documentName.isEmpty()) {
            parts.add("document '" + documentName + "'");
        }
        if (folderName != null && !folderName.isEmpty()) {
            parts.add("folder '" + folderName + "'");
        }
        if (detail != null && !detail.isEmpty()) {
            parts.add(detail);
        }
        return parts.toString();
    }
}
