/*
 * Turns view rows into one GroupResponse per theme, keyed by theme name in order of first
 * appearance. buildGroupSnapshot fits rows like getTermFilterView's, with theme totals under a
 * null docId and rows per document. It starts every listed document at 0. buildTermSnapshot fits
 * term rows like getTermView's and collects each theme's distinct terms.
 */
package com.calvitra.discovery.utils;

import com.calvitra.documentstore.VTDocument;
import com.calvitra.dto.GroupViewItem;
import com.calvitra.response.GroupResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the discovery snapshots (one GroupResponse per theme) from view rows. */
public final class DiscoveryJsonBuilder {

    private DiscoveryJsonBuilder() {
    }

    /**
     * Themes in the rows' order. A theme's totals come from its folder row (docId null) when there
     * is one, else from adding up its document rows; every given document gets its occurrences
     * (0 when the theme is not in it).
     */
    public static List<GroupResponse> buildGroupSnapshot(final List<VTDocument> documents, final List<GroupViewItem> groups) {
        final Map<String, GroupResponse> themes = new LinkedHashMap<>();
        // Marks themes that got a total row; after that, document rows no longer add to the
        // totals.
        final Map<String, Boolean> hasTotals = new LinkedHashMap<>();
        for (GroupViewItem item : groups) {
            // Document keys are string ids, filled with 0 up front so every requested document
            // appears even without rows.
            final GroupResponse theme = themes.computeIfAbsent(item.getTheme(), name -> {
                final GroupResponse response = new GroupResponse();
                response.setTheme(name);
                documents.forEach(doc -> response.getDocumentOccurrences().put(String.valueOf(doc.getId()), 0L));
                return response;
            });
            // A total row sets the totals directly, overwriting anything document rows added
            // before it, so rows may come in either order.
            if (item.getDocId() == null) {
                theme.setTermCount(item.getTermCount());
                theme.setOccurrences(item.getOccurrences());
                hasTotals.put(item.getTheme(), true);
            } else if (theme.getDocumentOccurrences().containsKey(String.valueOf(item.getDocId()))) {
                theme.getDocumentOccurrences().put(String.valueOf(item.getDocId()), item.getOccurrences());
                if (!hasTotals.containsKey(item.getTheme())) {
                    // Without a total row, the term count is the largest per-document count rather
                    // than a sum, since one term can occur in several documents. Example:
                    // documents with (3 terms, 5 occurrences) and (4 terms, 2 occurrences) give 4
                    // terms and 7 occurrences.
                    theme.setTermCount(Math.max(theme.getTermCount(), item.getTermCount()));
                    theme.setOccurrences(theme.getOccurrences() + item.getOccurrences());
                }
            }
        }
        return new ArrayList<>(themes.values());
    }

    /** Themes in the rows' order, each with its distinct terms (first spelling kept) and occurrences per document. */
    public static List<GroupResponse> buildTermSnapshot(final List<GroupViewItem> terms) {
        final Map<String, GroupResponse> themes = new LinkedHashMap<>();
        for (GroupViewItem item : terms) {
            final GroupResponse theme = themes.computeIfAbsent(item.getTheme(), name -> {
                final GroupResponse response = new GroupResponse();
                response.setTheme(name);
                return response;
            });
            // Terms are deduplicated ignoring case by a linear scan, so the first spelling seen is
            // the one kept.
            if (theme.getTerms().stream().noneMatch(t -> t.equalsIgnoreCase(item.getTerm()))) {
                theme.getTerms().add(item.getTerm());
            }
            // Recomputed on every row so it always equals the number of distinct terms so far.
            theme.setTermCount(theme.getTerms().size());
            theme.setOccurrences(theme.getOccurrences() + item.getOccurrences());
            // Occurrences add up per document; a row with a null docId lands under the key "null".
            theme.getDocumentOccurrences().merge(String.valueOf(item.getDocId()), item.getOccurrences(), Long::sum);
        }
        return new ArrayList<>(themes.values());
    }
}
