/*
 * Reads a folder's term rows with one SQL query over that folder's own schema tables joined to
 * documents. It narrows them in memory by document, theme and search text, then applies the
 * discovery filter. getTermFilterView builds on getTermView, summing its rows per theme and per
 * theme and document. Nothing is cached, so every call queries again.
 */
package com.calvitra.discovery.repository;

import com.calvitra.discovery.enums.DiscoveryFilter;
import com.calvitra.dto.GroupViewItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Discovery views of a legacy folder: its documents' terms (noun phrases not ignored) by theme
 * (the documents' noun groups), narrowed to chosen documents, themes, a search text and a filter.
 */
@Repository
@RequiredArgsConstructor
public class DiscoveryRepository {

    /**
     * ASCII capitals only: "NATO" and "CDs" match, while "Nato", "NASA's" and "ÄB" do not; the
     * check uses the term's stored case.
     */
    private static final Pattern ACRONYM = Pattern.compile("^[A-Z]{2,}s?$");

    private final DSLContext dsl;

    /**
     * One row per document, theme and term: the term's occurrences in the document. Themes match
     * the given names ignoring case (all themes when none are given); the search text matches
     * inside the term ignoring case; docIds null means every document of the folder.
     */
    public List<GroupViewItem> getTermView(final int workspaceId, final int folderId, final String[] groupNames, final String searchTerm,
                                           final List<Integer> docIds, final DiscoveryFilter discoveryFilter) {
        // Lower-casing with Locale.ROOT keeps matches independent of the server locale, such as a
        // Turkish dotted I.
        final Set<String> themes = new HashSet<>();
        if (groupNames != null) {
            Arrays.stream(groupNames).map(n -> n.toLowerCase(Locale.ROOT)).forEach(themes::add);
        }
        final String search = searchTerm == null ? null : searchTerm.toLowerCase(Locale.ROOT);
        final List<GroupViewItem> rows = new ArrayList<>();
        // The folder id names the folder's own schema. The workspace condition leaves no rows for
        // a folder of another workspace, and the order follows document position. All of the
        // folder's rows are fetched and filtered below.
        dsl.resultQuery("select np.doc_id, dng.group_name, np.concept, np.occurrences from folder" + folderId + ".noun_phrase np"
                        + " join folder" + folderId + ".doc_noun_group dng on dng.noun_phrase_id = np.id"
                        + " join documents d on d.id = np.doc_id where d.workspace_id = ? and d.folder_id = ? and not np.ignored"
                        + " order by d.position, np.doc_id, dng.group_name, np.concept", workspaceId, folderId)
                .forEach(r -> {
                    final int docId = r.get(0, Integer.class);
                    final String theme = r.get(1, String.class);
                    final String term = r.get(2, String.class);
                    // An empty docIds list (not null) keeps no rows.
                    if ((docIds == null || docIds.contains(docId))
                            && (themes.isEmpty() || themes.contains(theme.toLowerCase(Locale.ROOT)))
                            && (search == null || term.toLowerCase(Locale.ROOT).contains(search))) {
                        // Each row is a single term, hence a term count of 1.
                        rows.add(new GroupViewItem(docId, theme, term, 1, r.get(3, Long.class)));
                    }
                });
        // The filter only sees rows that passed the document, theme and search checks, so "common"
        // and "unique" are judged within those rows.
        return applyFilter(rows, docIds, discoveryFilter);
    }

    /**
     * The themes of the term view: per document and theme the distinct terms and occurrences, and
     * per theme (docId null) the same over the documents.
     */
    public List<GroupViewItem> getTermFilterView(final int workspaceId, final int folderId, final String[] groupNames, final String searchTerm,
                                                 final List<Integer> docIds, final DiscoveryFilter discoveryFilter) {
        // The key is [theme, docId] with docId null for the theme total. Arrays.asList is used
        // because List.of rejects null. Insertion order puts each theme's total before its
        // document entries.
        final Map<List<Object>, Set<String>> terms = new LinkedHashMap<>();
        final Map<List<Object>, Long> occurrences = new HashMap<>();
        for (GroupViewItem row : getTermView(workspaceId, folderId, groupNames, searchTerm, docIds, discoveryFilter)) {
            // Every row counts twice: once towards its theme total and once towards its theme in
            // its document.
            for (List<Object> key : List.of(Arrays.<Object>asList(row.getTheme(), null), Arrays.<Object>asList(row.getTheme(), row.getDocId()))) {
                // Terms are lower-cased, so "NATO" and "nato" count as one distinct term.
                terms.computeIfAbsent(key, k -> new HashSet<>()).add(row.getTerm().toLowerCase(Locale.ROOT));
                // Occurrences are summed over all rows, whatever their case.
                occurrences.merge(key, row.getOccurrences(), Long::sum);
            }
        }
        final List<GroupViewItem> groups = new ArrayList<>();
        // The term count is the number of distinct lower-cased terms for that key.
        terms.forEach((key, termSet) -> groups.add(new GroupViewItem((Integer) key.get(1), (String) key.get(0), null, termSet.size(), occurrences.get(key))));
        return groups;
    }

    private static List<GroupViewItem> applyFilter(final List<GroupViewItem> rows, final List<Integer> docIds, final DiscoveryFilter filter) {
        // A null filter keeps every row, like ALL.
        if (filter == null || filter == DiscoveryFilter.ALL) {
            return rows;
        }
        if (filter == DiscoveryFilter.ACRONYMS) {
            return rows.stream().filter(r -> ACRONYM.matcher(r.getTerm()).matches()).toList();
        }
        // For each lower-cased term, the set of documents whose rows contain it.
        final Map<String, Set<Integer>> documentsOfTerm = new HashMap<>();
        final Set<Integer> documents = new HashSet<>();
        rows.forEach(r -> {
            documentsOfTerm.computeIfAbsent(r.getTerm().toLowerCase(Locale.ROOT), t -> new HashSet<>()).add(r.getDocId());
            documents.add(r.getDocId());
        });
        // With docIds given, "all" is the number of requested ids, even those without rows.
        // Example: ids [3, 5, 8] where document 8 has no rows means no term is common. A duplicate
        // id also raises the number, so nothing can be common.
        final int all = docIds == null ? documents.size() : docIds.size();
        return rows.stream().filter(r -> {
            final int in = documentsOfTerm.get(r.getTerm().toLowerCase(Locale.ROOT)).size();
            // Example with documents 3 and 5: a term in both is kept by COMMON_TO_ALL_DOCUMENTS,
            // and a term only in 3 is kept by UNIQUE_TO_ONE_DOCUMENT.
            return filter == DiscoveryFilter.COMMON_TO_ALL_DOCUMENTS ? in == all : in == 1;
        }).toList();
    }
}
