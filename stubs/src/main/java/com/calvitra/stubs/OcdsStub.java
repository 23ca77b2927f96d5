package com.calvitra.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for the OCDS publishers (Find a Tender, Contracts Finder), serving under
 * {prefix}/{publisher}/... the OCDS records in the folder {root}/{publisher}/, one JSON file each:
 * {"ocid": ..., "releases": [full releases with id, date, tag...], "compiledRelease": {...}}
 * (without compiledRelease, the last release stands for it). Files are read on every request.
 * <ul>
 *   <li>A path whose next-to-last segment names a record (e.g. /api/1.0/ocdsRecordPackages/{id},
 *       /Published/OCDS/Record/{id}): the record package of the record whose ocid is the id or
 *       ends with "-" + id; 404 when there is none.</li>
 *   <li>Any other path: a release package of every record's releases dated within
 *       updatedFrom/publishedFrom .. updatedTo/publishedTo (ISO date-times, UTC when without offset),
 *       oldest first, limit (100) per page; links.next repeats the request with the cursor of the
 *       next page while releases remain.</li>
 * </ul>
 */
final class OcdsStub {

    private final Path root;

    private OcdsStub(final Path root) {
        this.root = root;
    }

    static void register(final HttpServer server, final String prefix, final Path root) {
        final OcdsStub stub = new OcdsStub(root);
        server.createContext(prefix + "/", exchange -> {
            try {
                stub.handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length() + 1).split("/"));
            } finally {
                exchange.close();
            }
        });
    }

    private void handle(final HttpExchange exchange, final String[] path) throws IOException {
        final List<JsonNode> records = records(path[0]);
        // Every path whose next-to-last segment lacks "record" gets a release package, whatever
        // its other segments are, whereas the publishers' APIs serve release packages only at
        // their own endpoints.
        if (path.length >= 3 && path[path.length - 2].toLowerCase().contains("record")) {
            final String id = path[path.length - 1];
            for (JsonNode record : records) {
                final String ocid = record.path("ocid").asText();
                if (ocid.equals(id) || ocid.endsWith("-" + id)) {
                    final JsonNode compiled = record.path("compiledRelease");
                    final ObjectNode out = Http.JSON.createObjectNode();
                    out.put("ocid", ocid);
                    out.set("releases", record.path("releases"));
                    out.set("compiledRelease", compiled.isMissingNode() ? last(record.path("releases")) : compiled);
                    // The record package holds only uri, publishedDate and records; the OCDS
                    // package schema also requires publisher and version, which are never set
                    // here.
                    final ObjectNode body = Http.JSON.createObjectNode();
                    body.put("uri", exchange.getRequestURI().toString());
                    body.put("publishedDate", Instant.now().toString());
                    body.putArray("records").add(out);
                    Http.json(exchange, 200, body);
                    return;
                }
            }
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final Instant from = instant(query.getOrDefault("updatedFrom", query.get("publishedFrom")));
        final Instant to = instant(query.getOrDefault("updatedTo", query.get("publishedTo")));
        final List<JsonNode> releases = new ArrayList<>();
        for (JsonNode record : records) {
            for (JsonNode release : record.path("releases")) {
                final Instant date = instant(release.path("date").asText(null));
                if ((from == null || (date != null && !date.isBefore(from))) && (to == null || (date != null && !date.isAfter(to)))) {
                    releases.add(release);
                }
            }
        }
        releases.sort(Comparator.comparing((JsonNode r) -> instant(r.path("date").asText(null)), Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(r -> r.path("id").asText()));
        final int start = Integer.parseInt(query.getOrDefault("cursor", "0"));
        final int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        final int end = Math.min(releases.size(), start + limit);
        // As with records, the release package carries no publisher or version, although the OCDS
        // release package schema requires both fields.
        final ObjectNode body = Http.JSON.createObjectNode();
        body.put("uri", exchange.getRequestURI().toString());
        body.put("publishedDate", Instant.now().toString());
        final ArrayNode page = body.putArray("releases");
        releases.subList(Math.min(start, end), end).forEach(page::add);
        if (end < releases.size()) {
            final String raw = exchange.getRequestURI().getRawQuery();
            final String rest = raw == null ? "" : raw.replaceAll("(^|&)cursor=[^&]*", "");
            body.putObject("links").put("next", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getPath() + "?" + (rest.isEmpty() ? "" : rest.replaceFirst("^&", "") + "&") + "cursor=" + end);
        }
        Http.json(exchange, 200, body);
    }

    private List<JsonNode> records(final String publisher) throws IOException {
        final Path dir = root.resolve(publisher);
        final List<JsonNode> records = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    records.add(Http.JSON.readTree(file.toFile()));
                }
            }
        }
        return records;
    }

    private static JsonNode last(final JsonNode releases) {
        return releases.isArray() && !releases.isEmpty() ? releases.get(releases.size() - 1) : Http.JSON.createObjectNode();
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Instant instant(final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (RuntimeException e) {
            return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
        }
    }
}
