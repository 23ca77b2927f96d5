/*
 * Pulls structured requests out of an eBuy notification's HTML with jsoup, and the contract number
 * out of its subject with a regex. parseRequestTable finds the first table whose heading row names
 * a request id and maps each heading to a Column by keyword. It then fills one builder per later
 * row through that Column's setter. Date columns pass through parseDate, which reads US Eastern
 * time. Only table fields are set, so workspace, vehicle and receipt time stay null for callers to
 * add.
 */
package com.calvitra.ebuy.parsing;

import com.calvitra.ebuy.domain.EbuyParsedRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * Reads an eBuy notification: the request table of its HTML body (one request per row, columns
 * known by their header) and the contract number in its subject.
 */
@Component
public class EbuyEmailContentParser {

    /** eBuy states its times in US Eastern time. */
    static final ZoneId EBUY_ZONE = ZoneId.of("America/New_York");
    /**
     * Matches "contract", then optionally "number", "no", "no." or "#", then an optional ':' or
     * '#'. It captures an id of at least four upper-case letters, digits or hyphens that starts
     * with a letter or digit. "Contract No. AB12-34" gives AB12-34. Only the words ignore case;
     * the captured id must be upper case.
     */
    private static final Pattern CONTRACT = Pattern.compile("(?i:contract)(?:\\s+(?i:number|no\\.?|#))?\\s*[:#]?\\s*([A-Z0-9][A-Z0-9-]{3,})");
    /**
     * The formats are tried in order: 12-hour with AM/PM first, then 24-hour. Locale.US fixes the
     * AM/PM words.
     */
    private static final List<DateTimeFormatter> DATE_TIMES = List.of(
            DateTimeFormatter.ofPattern("M/d/yyyy h:mm a", Locale.US), DateTimeFormatter.ofPattern("M/d/yyyy H:mm", Locale.US));
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    /** The rows of the first table whose header names a request id; empty when there is none. */
    public List<EbuyParsedRequest> parseRequestTable(final String html) {
        final List<EbuyParsedRequest> requests = new ArrayList<>();
        if (html == null) {
            return requests;
        }
        // Tables before the first one with a request-id heading are skipped, and no table after it
        // is read.
        for (Element table : Jsoup.parse(html).select("table")) {
            final List<Element> rows = table.select("tr");
            if (rows.isEmpty()) {
                continue;
            }
            // The heading row may use th or td cells.
            final List<String> headers = rows.get(0).select("th, td").eachText();
            // A table with no heading that maps to REQUEST_ID is passed over.
            if (headers.stream().noneMatch(h -> column(h) == Column.REQUEST_ID)) {
                continue;
            }
            // Every row after the heading row becomes a request, even one without a request-id
            // cell, which leaves requestId null.
            for (Element row : rows.subList(1, rows.size())) {
                final List<String> cells = row.select("td").eachText();
                final EbuyParsedRequest.EbuyParsedRequestBuilder request = EbuyParsedRequest.builder();
                // Headings and cells are paired by position up to the shorter list. Extra cells
                // are ignored, missing ones leave their fields null, and a heading that maps to no
                // Column is skipped.
                for (int i = 0; i < Math.min(headers.size(), cells.size()); i++) {
                    final Column column = column(headers.get(i));
                    if (column != null) {
                        column.set.apply(request, cells.get(i).trim());
                    }
                }
                requests.add(request.build());
            }
            // Stops after the first matching table.
            break;
        }
        return requests;
    }

    /** The contract number named in the subject, or null. */
    public String extractVehicleName(final String subject) {
        if (subject == null) {
            return null;
        }
        final Matcher matcher = CONTRACT.matcher(subject);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The heading is lower-cased and checked for any keyword as a substring, in NAMES order, and
     * the first hit wins. "Sub-Tier Agency" holds both "sub-tier" and "agency", and SUB_TIER is
     * checked first, so it maps to SUB_TIER. "Request Title" holds no request-id keyword, so it
     * maps to TITLE.
     */
    private static Column column(final String header) {
        final String h = header.toLowerCase(Locale.ROOT);
        for (Map.Entry<Column, List<String>> names : Column.NAMES.entrySet()) {
            if (names.getValue().stream().anyMatch(h::contains)) {
                return names.getKey();
            }
        }
        return null;
    }

    /**
     * Gives null when the text fits none of the patterns, so that date field stays null and the
     * row is still kept.
     */
    static OffsetDateTime parseDate(final String text) {
        for (DateTimeFormatter format : DATE_TIMES) {
            try {
                // A trailing " ET", " EST" or " EDT" is removed, and the time is placed in the New
                // York zone. The offset therefore comes from that day's zone rules, not from the
                // removed word: "2:30 PM EST" on a summer day still gets -04:00.
                return LocalDateTime.parse(text.replaceAll("\\s+(ET|EST|EDT)$", ""), format).atZone(EBUY_ZONE).toOffsetDateTime();
            } catch (DateTimeParseException e) {
                // next format
            }
        }
        // Only after both time patterns fail is the unchanged text read as a bare date, at
        // midnight Eastern time.
        try {
            return LocalDate.parse(text, DATE).atStartOfDay(EBUY_ZONE).toOffsetDateTime();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Each Column wraps the builder setter it fills; the date columns parse their text first, so
     * an unreadable date sets null without failing the row.
     */
    private enum Column {
        REQUEST_ID((b, v) -> b.requestId(v)),
        TITLE((b, v) -> b.requestTitle(v)),
        STATUS((b, v) -> b.status(v)),
        POSTED((b, v) -> b.postedDate(parseDate(v))),
        DUE((b, v) -> b.dueDate(parseDate(v))),
        CONTACT((b, v) -> b.contactName(v)),
        SUB_TIER((b, v) -> b.subTier(v)),
        AGENCY((b, v) -> b.departmentAgency(v));

        /** Header words of each column, checked in this order. */
        static final Map<Column, List<String>> NAMES = new java.util.LinkedHashMap<>();

        static {
            // LinkedHashMap keeps this insertion order, which is the precedence column() uses, so
            // SUB_TIER must stay ahead of AGENCY.
            NAMES.put(REQUEST_ID, List.of("rfq id", "request id", "rfq #", "rfq number", "request number"));
            NAMES.put(TITLE, List.of("title"));
            NAMES.put(STATUS, List.of("status"));
            NAMES.put(POSTED, List.of("issue", "posted"));
            NAMES.put(DUE, List.of("close", "due"));
            NAMES.put(CONTACT, List.of("contact", "buyer"));
            NAMES.put(SUB_TIER, List.of("sub tier", "sub-tier", "subtier"));
            NAMES.put(AGENCY, List.of("agency", "department"));
        }

        /**
         * Lombok builder setters mutate the builder and return it, so callers can ignore the
         * return value.
         */
        private final BiFunction<EbuyParsedRequest.EbuyParsedRequestBuilder, String, EbuyParsedRequest.EbuyParsedRequestBuilder> set;

        Column(final BiFunction<EbuyParsedRequest.EbuyParsedRequestBuilder, String, EbuyParsedRequest.EbuyParsedRequestBuilder> set) {
            this.set = set;
        }
    }
}
