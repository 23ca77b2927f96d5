/*
 * Builds the two notices with fixed codes and user messages; partialRetrieval(2, 5) reads "2 of 5
 * searches of your documents failed; the answer uses what the others found."
 */
package com.calvitra.visi.dto;

/** A notice to the client (visi-chat-notice-event) that the answer rests on less than was asked for. */
public record RetrievalNotice(String code, String message) {

    public static RetrievalNotice partialRetrieval(final int failedSearches, final int totalSearches) {
        return new RetrievalNotice("PARTIAL_RETRIEVAL", failedSearches + " of " + totalSearches
                + " searches of your documents failed; the answer uses what the others found.");
    }

    public static RetrievalNotice citationsUnavailable() {
        return new RetrievalNotice("CITATIONS_UNAVAILABLE", "The sources of this answer could not be shown.");
    }
}
