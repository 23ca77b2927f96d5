package com.calvitra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Stand-in for the opportunities fetcher service (SAM.gov datasets and notice attachments), serving
 * the files of a folder under {prefix}/api/v1/sources/{source}/...:
 * <ul>
 *   <li>{root}/{source}/datasets/{yyyy-MM-dd}[.ext]: the dataset bundles; the latest is the newest date.
 *       An archived fiscal year is the file whose name starts with the year, e.g. 2023.zip.</li>
 *   <li>{root}/{source}/opportunities/{noticeId}/attachments/{attachmentId}/{file name}: attachments.</li>
 *   <li>A file {name}.notready beside (or instead of) a file makes it 503 with Retry-After; the marker
 *       holds "seconds reason".</li>
 * </ul>
 * Every call needs the bearer token given at start.
 */
final class FetcherStub {

    private final Path root;
    private final String token;

    private FetcherStub(final Path root, final String token) {
        this.root = root;
        this.token = token;
    }

    static void register(final HttpServer server, final String prefix, final Path root, final String token) {
        final FetcherStub stub = new FetcherStub(root, token);
        server.createContext(prefix + "/api/v1/sources/", exchange -> {
            try {
                stub.handle(exchange, exchange.getRequestURI().getPath().substring((prefix + "/api/v1/sources/").length()));
            } finally {
                exchange.close();
            }
        });
    }

    private void handle(final HttpExchange exchange, final String path) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Http.send(exchange, 401, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String[] p = path.split("/");
        if (p.length >= 3 && p[1].equals("datasets")) {
            final Optional<Path> file = p[2].equals("latest") ? latest(p[0]) : archived(p[0], p[2]);
            final Path marker = root.resolve(p[0]).resolve("datasets").resolve(p[2] + ".notready");
            if (p.length == 4 && p[3].equals("content")) {
                content(exchange, file, marker, "X-Dataset-", file.map(f -> Map.of("X-Dataset-Date", datasetDate(f))).orElse(Map.of()));
            } else {
                metadata(exchange, p[0], file);
            }
        } else if (p.length >= 4 && p[1].equals("opportunities") && p[3].equals("attachments")) {
            final Path dir = root.resolve(p[0]).resolve("opportunities").resolve(p[2]).resolve("attachments");
            if (p.length == 4) {
                attachments(exchange, p[2], dir);
            } else {
                final Optional<Path> file = firstFile(dir.resolve(p[4]));
                content(exchange, file, dir.resolve(p[4] + ".notready"), "X-Attachment-", file.map(f -> Map.of(
                        "X-Attachment-Id", p[4], "X-Attachment-Name", f.getFileName().toString())).orElse(Map.of()));
            }
        } else {
            Http.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void metadata(final HttpExchange exchange, final String source, final Optional<Path> file) throws IOException {
        if (file.isEmpty()) {
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("source", source);
        body.put("datasetDate", datasetDate(file.get()));
        body.put("sha256", sha256(file.get()));
        body.put("completedAt", Files.getLastModifiedTime(file.get()).toInstant().toString());
        body.put("sizeBytes", Files.size(file.get()));
        Http.json(exchange, 200, body);
    }

    private void attachments(final HttpExchange exchange, final String noticeId, final Path dir) throws IOException {
        final List<Map<String, Object>> list = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> ids = Files.list(dir)) {
                for (Path id : ids.filter(Files::isDirectory).sorted().toList()) {
                    final Optional<Path> file = firstFile(id);
                    if (file.isPresent()) {
                        list.add(Map.of("attachmentId", id.getFileName().toString(), "name", file.get().getFileName().toString(),
                                "contentType", contentType(file.get()), "sizeBytes", Files.size(file.get())));
                    }
                }
            }
        }
        Http.json(exchange, 200, Map.of("noticeId", noticeId, "attachments", list));
    }

    private void content(final HttpExchange exchange, final Optional<Path> file, final Path notReadyMarker,
                         final String headerPrefix, final Map<String, String> headers) throws IOException {
        if (Files.exists(notReadyMarker)) {
            final String[] marker = Files.readString(notReadyMarker).trim().split("\\s+", 2);
            exchange.getResponseHeaders().set("Retry-After", marker[0]);
            exchange.getResponseHeaders().set("X-Not-Ready-Reason", marker.length > 1 ? marker[1] : "");
            Http.send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        if (file.isEmpty()) {
            exchange.getResponseHeaders().set("X-Not-Found-Reason", "no such file");
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.getResponseHeaders().set(headerPrefix + "Sha256", sha256(file.get()));
        exchange.getResponseHeaders().set(headerPrefix + "Completed-At", Files.getLastModifiedTime(file.get()).toInstant().toString());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.get()));
        exchange.sendResponseHeaders(200, Files.size(file.get()));
        try (InputStream in = Files.newInputStream(file.get()); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private Optional<Path> latest(final String source) throws IOException {
        return datasets(source).filter(f -> f.getFileName().toString().matches("\\d{4}-\\d{2}-\\d{2}.*"))
                .max(Path::compareTo);
    }

    private Optional<Path> archived(final String source, final String year) throws IOException {
        return datasets(source).filter(f -> f.getFileName().toString().startsWith(year)).findFirst();
    }

    private Stream<Path> datasets(final String source) throws IOException {
        final Path dir = root.resolve(source).resolve("datasets");
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).filter(f -> !f.toString().endsWith(".notready")).sorted().toList().stream();
        }
    }

    private static Optional<Path> firstFile(final Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().findFirst();
        }
    }

    private static String datasetDate(final Path file) {
        final String name = file.getFileName().toString();
        return name.matches("\\d{4}-\\d{2}-\\d{2}.*") ? name.substring(0, 10) : "";
    }

    private static String contentType(final Path file) throws IOException {
        final String type = Files.probeContentType(file);
        return type == null ? "application/octet-stream" : type;
    }

    private static String sha256(final Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
