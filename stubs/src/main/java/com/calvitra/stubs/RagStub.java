package com.calvitra.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the RAG service of VISI chat and RAG collections (RagApiProviderService, the AI
 * settings test). Every call needs a non-blank x-api-key header. Routes under the prefix:
 * GET /actuator/health; POST /index, multipart "document" (the file) and "metadata" (JSON, its id
 * is the document id), answers true and keeps the file's text (plain text, Word .docx, PDF text
 * operators) in passages of about 600 characters; POST /indexed/list, the indexed documents
 * [{id,name,chunks}]; POST /index/status/list with a JSON array of ids, {id: INDEXED|NOT_FOUND};
 * POST /similaritySearch {prompt, limit, documentIds}, the passages of those documents that share
 * the most words with the prompt, best first, as [{id, text, metadata{documentId, fileName,
 * chunkIndex, score}}]. Documents live in memory while the stand-in runs.
 */
final class RagStub {

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Set<String> STOP = Set.of("the", "and", "for", "with", "are", "that", "this", "from", "what",
            "how", "which", "who", "does", "about", "tell", "give", "list", "their", "there", "have", "has", "was",
            "were", "will", "shall", "must", "can", "may", "into", "your", "our", "you", "any", "all", "say", "says");
    private static final int PASSAGE_CHARS = 600;

    private record Doc(String id, String name, List<String> passages) {
    }

    private final Map<String, Doc> docs = new ConcurrentHashMap<>();

    private RagStub() {
    }

    static void register(final HttpServer server, final String prefix) {
        final RagStub stub = new RagStub();
        server.createContext(prefix, exchange -> {
            try {
                final String key = exchange.getRequestHeaders().getFirst("x-api-key");
                if (key == null || key.isBlank()) {
                    Http.json(exchange, 401, Map.of("error", "missing x-api-key"));
                    return;
                }
                stub.handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
            } catch (RuntimeException e) {
                Http.json(exchange, 400, Map.of("error", String.valueOf(e.getMessage())));
            }
        });
    }

    private void handle(final HttpExchange exchange, final String path) throws IOException {
        final String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.equals("/actuator/health")) {
            Http.json(exchange, 200, Map.of("status", "UP", "documents", docs.size()));
        } else if ("POST".equals(method) && path.equals("/index")) {
            index(exchange);
        } else if ("POST".equals(method) && path.equals("/indexed/list")) {
            final List<Map<String, Object>> out = new ArrayList<>();
            docs.values().forEach(d -> out.add(Map.of("id", d.id(), "name", d.name(), "chunks", d.passages().size())));
            Http.json(exchange, 200, out);
        } else if ("POST".equals(method) && path.equals("/index/status/list")) {
            final Map<String, String> out = new LinkedHashMap<>();
            Http.JSON.readTree(Http.body(exchange)).forEach(id -> out.put(id.asText(), docs.containsKey(id.asText()) ? "INDEXED" : "NOT_FOUND"));
            Http.json(exchange, 200, out);
        } else if ("POST".equals(method) && path.equals("/similaritySearch")) {
            search(exchange, Http.JSON.readTree(Http.body(exchange)));
        } else {
            Http.json(exchange, 404, Map.of("error", "No route " + method + " " + path));
        }
    }

    private void index(final HttpExchange exchange) throws IOException {
        final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!boundary.find()) {
            Http.json(exchange, 400, Map.of("error", "multipart/form-data expected"));
            return;
        }
        byte[] document = null;
        String fileName = null;
        JsonNode metadata = null;
        for (byte[] part : parts(exchange.getRequestBody().readAllBytes(), boundary.group(1))) {
            final int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            final String headers = new String(part, 0, Math.max(0, headerEnd), StandardCharsets.UTF_8);
            final byte[] content = java.util.Arrays.copyOfRange(part, headerEnd + 4, part.length);
            if (headers.contains("name=\"document\"")) {
                document = content;
                final Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                fileName = name.find() ? name.group(1) : "document";
            } else if (headers.contains("name=\"metadata\"")) {
                metadata = Http.JSON.readTree(content);
            }
        }
        if (document == null || metadata == null || metadata.path("id").asText("").isBlank()) {
            Http.json(exchange, 400, Map.of("error", "parts document and metadata (with an id) expected"));
            return;
        }
        final String id = metadata.path("id").asText();
        docs.put(id, new Doc(id, fileName, passages(text(document))));
        Http.send(exchange, 200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
    }

    private void search(final HttpExchange exchange, final JsonNode request) throws IOException {
        final Set<String> query = words(request.path("prompt").asText(""));
        final int limit = request.path("limit").asInt(15);
        record Hit(String docId, String name, int index, String text, int score) {
        }
        final List<Hit> hits = new ArrayList<>();
        for (JsonNode id : request.path("documentIds")) {
            final Doc doc = docs.get(id.asText());
            if (doc == null) {
                continue;
            }
            for (int i = 0; i < doc.passages().size(); i++) {
                final Set<String> shared = words(doc.passages().get(i));
                shared.retainAll(query);
                if (!shared.isEmpty()) {
                    hits.add(new Hit(doc.id(), doc.name(), i, doc.passages().get(i), shared.size()));
                }
            }
        }
        hits.sort(Comparator.comparingInt(Hit::score).reversed());
        final List<Map<String, Object>> out = new ArrayList<>();
        hits.stream().limit(limit).forEach(h -> out.add(Map.of("id", h.docId() + "-" + h.index(), "text", h.text(),
                "metadata", Map.of("documentId", h.docId(), "fileName", h.name(), "chunkIndex", h.index(), "score", h.score()))));
        Http.json(exchange, 200, out);
    }

    private static Set<String> words(final String text) {
        final Set<String> out = new LinkedHashSet<>();
        final Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            if (m.group().length() > 2 && !STOP.contains(m.group())) {
                out.add(m.group());
            }
        }
        return out;
    }

    /** Paragraphs joined up to about PASSAGE_CHARS characters each. */
    private static List<String> passages(final String text) {
        final List<String> out = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        for (String paragraph : text.split("\\r?\\n")) {
            final String p = paragraph.strip();
            if (p.isEmpty()) {
                continue;
            }
            if (current.length() > 0 && current.length() + p.length() > PASSAGE_CHARS) {
                out.add(current.toString());
                current.setLength(0);
            }
            current.append(current.length() == 0 ? "" : "\n").append(p);
        }
        if (current.length() > 0) {
            out.add(current.toString());
        }
        return out;
    }

    /** The text of a .docx (its paragraphs), of a PDF (its text-showing operators) or of a text file. */
    private static String text(final byte[] file) throws IOException {
        if (file.length > 4 && file[0] == 'P' && file[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().equals("word/document.xml")) {
                        final String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                        return xml.replaceAll("</w:p>", "\n").replaceAll("<[^>]+>", "").replace("&amp;", "&")
                                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
                    }
                }
            }
            return "";
        }
        final String raw = new String(file, StandardCharsets.ISO_8859_1);
        if (!raw.startsWith("%PDF")) {
            return new String(file, StandardCharsets.UTF_8);
        }
        final StringBuilder out = new StringBuilder();
        final Matcher stream = Pattern.compile("stream\\r?\\n(.*?)\\r?\\n?endstream", Pattern.DOTALL).matcher(raw);
        while (stream.find()) {
            String content = stream.group(1);
            try {
                final Inflater inflater = new Inflater();
                inflater.setInput(content.getBytes(StandardCharsets.ISO_8859_1));
                final ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    final int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    inflated.write(buffer, 0, n);
                }
                if (inflated.size() > 0) {
                    content = inflated.toString(StandardCharsets.ISO_8859_1);
                }
            } catch (java.util.zip.DataFormatException e) {
                // not compressed: read the stream as it is
            }
            final Matcher shown = Pattern.compile("\\((.*?)(?<!\\\\)\\)\\s*Tj|\\[(.*?)\\]\\s*TJ|(T\\*|ET)").matcher(content);
            while (shown.find()) {
                if (shown.group(3) != null) {
                    out.append('\n');
                } else if (shown.group(1) != null) {
                    out.append(shown.group(1).replaceAll("\\\\(.)", "$1"));
                } else {
                    final Matcher piece = Pattern.compile("\\((.*?)(?<!\\\\)\\)").matcher(shown.group(2));
                    while (piece.find()) {
                        out.append(piece.group(1).replaceAll("\\\\(.)", "$1"));
                    }
                }
            }
        }
        return out.toString();
    }

    private static List<byte[]> parts(final byte[] body, final String boundary) {
        final byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final List<byte[]> out = new ArrayList<>();
        int at = indexOf(body, marker, 0);
        while (at >= 0) {
            final int start = at + marker.length + 2;
            final int next = indexOf(body, marker, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            out.add(java.util.Arrays.copyOfRange(body, start, next - 2));
            at = next;
        }
        return out;
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
