/*
 * Turns search filters and a paging cursor into one SharePoint search REST URL. Each filter that
 * is set becomes a KQL clause, and the clauses are joined with AND. Each any-of filter (tags, item
 * types) becomes a single OR group, so it narrows the result together with the other filters. The
 * query text, the sort order and the selected properties go into the URL as quoted, encoded
 * literals.
 */
package com.calvitra.connector.sharepoint.helper;

import com.calvitra.docrepostarter.requests.SearchRequest.SearchFilters;
import com.calvitra.docrepostarter.requests.SearchRequest.SearchPaging;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds SharePoint search REST queries (KQL). Results are sorted by DocId and paged by asking for
 * the documents after the last DocId seen (IndexDocId&gt;n), one row more than the page, so the caller
 * can tell whether another page follows.
 */
public final class SearchQueryBuilder {

    public static final String SEARCH_PATH = "/_api/search/query";
    public static final String SELECT_PROPERTIES =
        "Title,Path,SPWebUrl,contentclass,IsDocument,IsContainer,LastModifiedTime,Author,DocId,Rank,FileExtension,UniqueId";
    /** KQL restriction per item type the caller can ask for. */
    private static final Map<String, String> ITEM_TYPE_RESTRICTIONS = Map.of(
        "site", "contentclass:STS_Site",
        "collection", "contentclass:STS_List_DocumentLibrary",
        "folder", "IsContainer:true",
        "file", "IsDocument:true");

    private SearchQueryBuilder() {
    }

    public static String buildCustomSearchQuery(final SearchFilters filters, final SearchPaging paging,
                                                final String siteUrl, final String startDocId) {
        final List<String> clauses = new ArrayList<>();
        // Free text goes in as typed, only trimmed and wrapped in parentheses, so its own OR terms
        // stay grouped before the AND join.
        if (filters.getSearch() != null && !filters.getSearch().isBlank()) {
            clauses.add("(" + filters.getSearch().trim() + ")");
        }
        if (filters.getAuthor() != null && !filters.getAuthor().isBlank()) {
            clauses.add("Author:\"" + filters.getAuthor().trim() + "\"");
        }
        // Both date bounds are inclusive, and either may be set without the other.
        if (filters.getDateFrom() != null) {
            clauses.add("LastModifiedTime>=" + kqlDate(filters.getDateFrom()));
        }
        if (filters.getDateTo() != null) {
            clauses.add("LastModifiedTime<=" + kqlDate(filters.getDateTo()));
        }
        // Blank tags are dropped and the rest are trimmed and quoted, so tags ["a", " ", "b c"]
        // give (Tags:"a" OR Tags:"b c").
        addAnyOf(clauses, filters.getTags() == null ? List.of()
            : filters.getTags().stream().filter(t -> !t.isBlank()).map(t -> "Tags:\"" + t.trim() + "\"").toList());
        // Types are matched case-insensitively, unknown ones are skipped and duplicates are
        // removed, so ["File", "file", "x"] gives (IsDocument:true) alone. If no type is known, no
        // type clause is added and every type matches.
        addAnyOf(clauses, filters.getItemTypes() == null ? List.of()
            : filters.getItemTypes().stream().map(t -> ITEM_TYPE_RESTRICTIONS.get(t.toLowerCase()))
                .filter(r -> r != null).distinct().toList());
        // This check comes before the cursor clause, so an unfiltered later page still has a
        // match-all term and reads * AND IndexDocId>n.
        if (clauses.isEmpty()) {
            clauses.add("*");
        }
        // Only an all-digit cursor is used. Null or anything else starts from the first DocId.
        if (startDocId != null && startDocId.matches("\\d+")) {
            clauses.add("IndexDocId>" + startDocId);
        }
        // The query asks for one row past the page size: limit 20 asks for 21 rows, and a 21st row
        // shows that another page follows.
        final int rowLimit = paging.getLimit() + 1;
        return siteUrl + SEARCH_PATH
            + "?querytext=" + literal(String.join(" AND ", clauses))
            + "&rowlimit=" + rowLimit
            + "&sortlist=" + literal("[DocId]:ascending")
            + "&trimduplicates=false"
            + "&selectproperties=" + literal(SELECT_PROPERTIES);
    }

    /**
     * Adds nothing for an empty list, so an unset any-of filter leaves the query unrestricted.
     */
    private static void addAnyOf(final List<String> clauses, final List<String> alternatives) {
        if (!alternatives.isEmpty()) {
            clauses.add("(" + String.join(" OR ", alternatives) + ")");
        }
    }

    private static String kqlDate(final OffsetDateTime date) {
        // The instant is written in UTC with a Z suffix, so a time at +02:00 is sent two hours
        // earlier on the clock.
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /** A quoted REST string literal ('' escapes a quote), URL-encoded. */
    private static String literal(final String value) {
        // Quotes are doubled before wrapping, so a'b becomes 'a''b'. URLEncoder writes spaces as
        // +, which is turned into %20. A + in the value itself was already encoded as %2B, so that
        // replace leaves it alone.
        return URLEncoder.encode("'" + value.replace("'", "''") + "'", StandardCharsets.UTF_8).replace("+", "%20");
    }
}
