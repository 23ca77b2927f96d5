package com.calvitra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;


/**
 * Stand-in for SharePoint Online's REST API and the Microsoft identity platform (OAuth 2.0 v2
 * authorize and token endpoints) that the SharePoint connector calls. It serves a folder tree as a
 * tenant: each directory under the root is a site (/sites/{dir}), each directory in a site a document
 * library, and below that folders and files. HTTPS only, with the self-signed certificate
 * stubs-tls.p12 (trusted by the program through stubs/truststore.p12, README).
 *
 * <ul>
 * <li>GET /login/{tenant}/oauth2/v2.0/authorize: consents at once, redirects to redirect_uri with a code.</li>
 * <li>POST /login/{tenant}/oauth2/v2.0/token: authorization_code and refresh_token grants; tokens live
 * -Dsharepoint.stub.token-seconds (3600); codes and refresh tokens are single use. A client's secret
 * is fixed by its first code exchange.</li>
 * <li>Every /_api call needs a live access token (401 otherwise): v2.0 sites (paged with $skiptoken),
 * site by id, web/lists, folders, files, file properties (SHA-256 content hash), $value, $batch and
 * search/query (KQL subset, DocId order).</li>
 * </ul>
 * The site host in every URL it answers with is the Host the caller used.
 */
public final class SharepointStub {

    private static final String HASH_PROPERTY = "vti_x005f_contenthash";
    private static final Pattern SERVER_RELATIVE = Pattern.compile("(?i)^(/sites/[^/]+)/_api/web/"
            + "(GetFolderByServerRelativeUrl|GetFileByServerRelativePath)\\((?:decodedurl=)?'(.*)'\\)/(Folders|Files|Properties|\\$value)$");
    private static final Pattern PROPERTY = Pattern.compile("^(\\w+)(>=|<=|:|>|<)(.+)$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path root;
    /**
     * Every access token lasts exactly this many seconds, while the Microsoft identity platform
     * varies the lifetime from token to token.
     */
    private final long tokenSeconds = Long.getLong("sharepoint.stub.token-seconds", 3600);
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();

    private SharepointStub(final Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** Serves the folder tree at root over HTTPS on 127.0.0.1:port. */
    public static HttpsServer start(final int port, final Path root) throws Exception {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Http.tls()));
        server.setExecutor(Executors.newCachedThreadPool());
        final SharepointStub stub = new SharepointStub(root);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                Http.json(exchange, 500, error(e.toString()));
            }
        });
        server.start();
        return server;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String[] segments = path.split("/");
        if (path.startsWith("/login/") && path.endsWith("/oauth2/v2.0/authorize")) {
            authorize(exchange, segments[2]);
        } else if (path.startsWith("/login/") && path.endsWith("/oauth2/v2.0/token")) {
            token(exchange, segments[2]);
        } else if (!authorized(exchange)) {
            // The realm is a fixed word here; SharePoint Online names the tenant's id as the realm
            // in this header and adds a client_id.
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stand-in\"");
            Http.json(exchange, 401, Map.of("error_description", "Invalid JWT token. The token is expired or unknown."));
        } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/_api/$batch")) {
            batch(exchange);
        } else {
            final Object[] answer = get(path, exchange.getRequestURI().getRawQuery(), host(exchange));
            if (answer[1] instanceof byte[] bytes) {
                Http.send(exchange, (int) answer[0], "application/octet-stream", bytes);
            } else {
                Http.send(exchange, (int) answer[0], "application/json;odata=verbose;charset=utf-8",
                        Http.JSON.writeValueAsBytes(answer[1]));
            }
        }
    }

    // ---- Microsoft login ----

    private void authorize(final HttpExchange exchange, final String tenant) throws IOException {
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        final String redirectUri = query.get("redirect_uri");
        if (query.get("client_id") == null || redirectUri == null || !"code".equals(query.get("response_type"))) {
            Http.json(exchange, 400, Map.of("error", "invalid_request",
                    "error_description", "client_id, redirect_uri and response_type=code are required"));
            return;
        }
        // No sign-in or consent page is shown, and the redirect URI and scope are taken as given,
        // whereas the identity platform checks the redirect URI against the app registration and
        // requires a scope.
        final String code = random();
        // A code stays valid until it is redeemed; the identity platform's authorization codes
        // expire within minutes.
        codes.put(code, new String[] {tenant, query.get("client_id"), redirectUri});
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + code + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : ""));
        Http.send(exchange, 302, "text/plain", "Redirecting".getBytes(StandardCharsets.UTF_8));
    }

    private void token(final HttpExchange exchange, final String tenant) throws IOException {
        final Map<String, String> form = form(Http.body(exchange));
        final String clientId = form.get("client_id");
        final String secret = form.get("client_secret");
        // Only a client_secret form field counts, not a client assertion, and the first secret a
        // tenant/client pair presents becomes its secret, whereas the identity platform checks the
        // secrets registered for the application.
        if (clientId == null || secret == null || secret.isBlank()
                || !secret.equals(clientSecrets.computeIfAbsent(tenant + "/" + clientId, k -> secret))) {
            Http.json(exchange, 401, Map.of("error", "invalid_client", "error_description", "Invalid client secret provided."));
            return;
        }
        final String grant = String.valueOf(form.get("grant_type"));
        final boolean granted;
        if ("authorization_code".equals(grant)) {
            final String[] code = codes.remove(String.valueOf(form.get("code")));
            granted = code != null && code[0].equals(tenant) && code[1].equals(clientId) && code[2].equals(form.get("redirect_uri"));
        } else if ("refresh_token".equals(grant)) {
            granted = (tenant + "/" + clientId).equals(refreshTokens.remove(String.valueOf(form.get("refresh_token"))));
        } else {
            Http.json(exchange, 400, Map.of("error", "unsupported_grant_type", "error_description", "Unsupported grant: " + grant));
            return;
        }
        if (!granted) {
            Http.json(exchange, 400, Map.of("error", "invalid_grant",
                    "error_description", "The provided authorization code or refresh token is invalid, expired or already used."));
            return;
        }
        // Both tokens are random opaque strings, not the JWT access tokens the identity platform
        // issues, so no claims can be read from them.
        final String accessToken = random();
        final String refreshToken = random();
        accessTokens.put(accessToken, Instant.now().getEpochSecond() + tokenSeconds);
        refreshTokens.put(refreshToken, tenant + "/" + clientId);
        Http.json(exchange, 200, Map.of("token_type", "Bearer", "scope", form.getOrDefault("scope", ""),
                "expires_in", tokenSeconds, "access_token", accessToken, "refresh_token", refreshToken));
    }

    private boolean authorized(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the token's presence and expiry are checked: a live token opens every site and path
        // under any Host, with none of SharePoint Online's audience, tenant or permission checks.
        final Long expiresAt = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        return expiresAt != null && expiresAt > Instant.now().getEpochSecond();
    }

    // ---- SharePoint REST ----

    /** {status, body}: body is a byte[] for file content, else an object written as JSON. */
    private Object[] get(final String path, final String rawQuery, final String host) throws IOException {
        if (path.equals("/_api/v2.0/sites")) {
            return new Object[] {200, sites(form(rawQuery), host)};
        }
        if (path.startsWith("/_api/v2.0/sites/")) {
            final String id = path.substring("/_api/v2.0/sites/".length());
            return siteDirs().stream().filter(d -> siteId(d).equals(id)).findFirst()
                    .map(d -> new Object[] {200, site(d, host)})
                    .orElse(new Object[] {404, error("Site " + id + " not found")});
        }
        if (path.equals("/_api/search/query")) {
            return new Object[] {200, search(form(rawQuery), host)};
        }
        final Matcher lists = Pattern.compile("(?i)^/sites/([^/]+)/_api/web/lists$").matcher(path);
        if (lists.matches()) {
            final Path site = resolve("/sites/" + lists.group(1));
            // Only the site's directories are listed, each as a visible document library, whereas
            // SharePoint Online's web/lists also returns hidden and system lists and lists of
            // other templates.
            return site == null ? notFound() : new Object[] {200, verbose(children(site, true).stream().map(l -> list(l, host)).toList())};
        }
        final Matcher item = SERVER_RELATIVE.matcher(path);
        if (!item.matches()) {
            return new Object[] {404, error("No such endpoint: " + path)};
        }
        final String serverRelative = item.group(3).replace("''", "'");
        final Path target = serverRelative.startsWith(item.group(1) + "/") ? resolve(serverRelative) : null;
        final String what = item.group(4).toLowerCase(Locale.ROOT);
        if (target == null || Files.isDirectory(target) != what.matches("folders|files")) {
            return notFound();
        }
        return switch (what) {
            case "folders" -> new Object[] {200, verbose(children(target, true).stream().map(f -> entry(f, host)).toList())};
            case "files" -> new Object[] {200, verbose(children(target, false).stream().map(f -> entry(f, host)).toList())};
            case "properties" -> new Object[] {200, Map.of("d", properties(target))};
            default -> new Object[] {200, Files.readAllBytes(target)};
        };
    }

    private Map<String, Object> sites(final Map<String, String> query, final String host) throws IOException {
        final String search = query.getOrDefault("search", "*");
        final List<Path> sites = new ArrayList<>(siteDirs().stream()
                .filter(d -> "*".equals(search) || d.getFileName().toString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                .toList());
        sites.sort(Comparator.comparing(SharepointStub::modified).reversed().thenComparing(Path::toString));
        final int top = Integer.parseInt(query.getOrDefault("$top", "200"));
        final int from = query.containsKey("$skiptoken")
                ? Integer.parseInt(new String(Base64.getUrlDecoder().decode(query.get("$skiptoken")), StandardCharsets.UTF_8)) : 0;
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", sites.subList(Math.min(from, sites.size()), Math.min(from + top, sites.size())).stream().map(d -> site(d, host)).toList());
        if (from + top < sites.size()) {
            body.put("@odata.nextLink", "https://" + host + "/_api/v2.0/sites?search=" + URLEncoder.encode(search, StandardCharsets.UTF_8)
                    + "&%24top=" + top + "&%24skiptoken="
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(from + top).getBytes(StandardCharsets.UTF_8)));
        }
        return body;
    }

    private Map<String, Object> site(final Path dir, final String host) {
        return Map.of("id", siteId(dir), "title", dir.getFileName().toString(),
                "webUrl", url(host, serverRelative(dir)), "lastModifiedDateTime", modified(dir).toString());
    }

    private Map<String, Object> list(final Path library, final String host) {
        final String url = serverRelative(library);
        final Map<String, Object> list = new LinkedHashMap<>();
        list.put("Id", uuid(url));
        list.put("Title", library.getFileName().toString());
        list.put("BaseTemplate", 101);
        list.put("Hidden", false);
        // This counts the library's direct children only; SharePoint's list ItemCount counts the
        // items throughout the library, subfolders included.
        list.put("ItemCount", children(library, true).size() + children(library, false).size());
        list.put("EntityTypeName", library.getFileName().toString().replace(" ", "_x0020_"));
        list.put("DocumentTemplateUrl", url + "/Forms/template.dotx");
        list.put("LastItemModifiedDate", modified(library).toString());
        return list;
    }

    private Map<String, Object> entry(final Path path, final String host) {
        final String url = serverRelative(path);
        final Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("__metadata", Map.of("uri", url(host, url), "type", Files.isDirectory(path) ? "SP.Folder" : "SP.File"));
        entry.put("Name", path.getFileName().toString());
        entry.put("ServerRelativeUrl", url);
        entry.put("UniqueId", uuid(url));
        entry.put("TimeLastModified", modified(path).toString());
        if (Files.isDirectory(path)) {
            entry.put("ItemCount", children(path, true).size() + children(path, false).size());
        } else {
            entry.put("Length", String.valueOf(size(path)));
        }
        return entry;
    }

    private Map<String, Object> properties(final Path file) throws IOException {
        return Map.of(HASH_PROPERTY, sha256(Files.readAllBytes(file)), "vti_x005f_filesize", size(file),
                "vti_x005f_timelastmodified", modified(file).toString());
    }

    /** One GET per part of a multipart/mixed batch, answered in the same order. */
    private void batch(final HttpExchange exchange) throws IOException {
        final String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            Http.json(exchange, 400, error("multipart/mixed boundary missing"));
            return;
        }
        final String host = host(exchange);
        final String responseBoundary = "batchresponse_" + UUID.randomUUID();
        final StringBuilder out = new StringBuilder();
        for (final String part : Http.body(exchange).split("--" + Pattern.quote(boundary.group(1)))) {
            // Parts without a GET request line, changesets among them, get no response part at
            // all, whereas SharePoint answers every request in a batch.
            final Matcher request = Pattern.compile("(?m)^GET (\\S+) HTTP/1\\.1").matcher(part);
            if (!request.find()) {
                continue;
            }
            final URI uri = URI.create(request.group(1).replace(" ", "%20"));
            final Object[] answer = get(uri.getPath(), uri.getRawQuery(), host);
            final String json = answer[1] instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : Http.JSON.writeValueAsString(answer[1]);
            final int status = (int) answer[0];
            out.append("--").append(responseBoundary).append("\r\n")
                    .append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n")
                    .append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Not Found").append("\r\n")
                    .append("Content-Type: application/json;odata=verbose;charset=utf-8\r\n")
                    .append("Content-Length: ").append(json.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n")
                    .append(json).append("\r\n");
        }
        out.append("--").append(responseBoundary).append("--\r\n");
        Http.send(exchange, 200, "multipart/mixed; boundary=" + responseBoundary, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- search ----

    /** Sites, libraries, folders and files matching the KQL querytext, by DocId, at most rowlimit. */
    private Map<String, Object> search(final Map<String, String> query, final String host) throws IOException {
        final String kql = unquote(query.getOrDefault("querytext", "'*'")).replace("''", "'");
        // Only querytext and rowlimit are read; startrow, sorting and selected properties are
        // ignored, so results past the first rowlimit rows cannot be paged to.
        final int rowLimit = Integer.parseInt(query.getOrDefault("rowlimit", "10"));
        final List<Map<String, String>> matches = new ArrayList<>();
        final List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            all = walk.filter(p -> !p.equals(root)).sorted().toList();
        }
        // Rank: how often the free-text words occur in the item's name and text.
        final List<String> words = Stream.of(kql.split(" AND ")).map(String::trim)
                .filter(c -> !c.startsWith("(") && !PROPERTY.matcher(c).matches() && !"*".equals(c))
                .flatMap(c -> Stream.of(unquote(c).toLowerCase(Locale.ROOT).split("\\s+"))).filter(w -> !w.isEmpty()).toList();
        for (int i = 0; i < all.size(); i++) {
            // DocId is the entry's position in the sorted walk, so adding or removing an entry
            // renumbers those after it, and results stay in this order rather than SharePoint's
            // default order by rank.
            final Map<String, String> item = indexItem(all.get(i), i + 1, host);
            if (matches(kql, item)) {
                final String text = item.get("_text");
                item.put("Rank", String.valueOf(words.stream()
                        .mapToInt(w -> (text.length() - text.replace(w, "").length()) / w.length()).sum()));
                matches.add(item);
            }
        }
        final List<Object> rows = matches.stream().limit(rowLimit).map(item -> (Object) Map.of("Cells", Map.of("results",
                item.entrySet().stream().filter(e -> !e.getKey().startsWith("_"))
                        .map(e -> Map.of("Key", e.getKey(), "Value", e.getValue(), "ValueType", "Edm.String")).toList()))).toList();
        final Map<String, Object> relevant = new LinkedHashMap<>();
        relevant.put("RowCount", rows.size());
        relevant.put("TotalRows", matches.size());
        relevant.put("TotalRowsIncludingDuplicates", matches.size());
        relevant.put("Table", Map.of("Rows", Map.of("results", rows)));
        return Map.of("d", Map.of("query", Map.of("PrimaryQueryResult", Map.of("RelevantResults", relevant))));
    }

    private Map<String, String> indexItem(final Path path, final int docId, final String host) throws IOException {
        final String url = serverRelative(path);
        final int depth = root.relativize(path).getNameCount();
        final String sitePath = "/sites/" + root.relativize(path).getName(0);
        final boolean file = Files.isRegularFile(path);
        final String name = path.getFileName().toString();
        final Map<String, String> item = new LinkedHashMap<>();
        item.put("Title", name);
        item.put("Path", url(host, url));
        item.put("SPWebUrl", url(host, sitePath));
        item.put("contentclass", depth == 1 ? "STS_Site" : depth == 2 ? "STS_List_DocumentLibrary" : "STS_ListItem_DocumentLibrary");
        item.put("IsDocument", String.valueOf(file));
        item.put("IsContainer", String.valueOf(!file && depth > 1));
        item.put("LastModifiedTime", modified(path).toString());
        // Author is the owner the file system reports, not a SharePoint user.
        item.put("Author", file ? Files.getOwner(path).getName() : "");
        item.put("DocId", String.valueOf(docId));
        item.put("FileExtension", file && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        item.put("UniqueId", uuid(url));
        // For files under 1,000,000 bytes the raw bytes are searched as ISO-8859-1 text, so words
        // inside compressed .docx or PDF content are not found, unlike SharePoint search, which
        // indexes the extracted text of such documents.
        item.put("_text", (name + " " + (file && size(path) < 1_000_000 ? Files.readString(path, StandardCharsets.ISO_8859_1) : ""))
                .toLowerCase(Locale.ROOT));
        return item;
    }

    /** Clauses joined by AND; a clause in parentheses holds alternatives joined by OR. */
    private static boolean matches(final String kql, final Map<String, String> item) {
        // Only AND between clauses and OR inside one pair of parentheses are understood; KQL's
        // NOT, nesting, OR outside parentheses and prefix wildcards are not.
        for (final String clause : kql.split(" AND ")) {
            final String c = clause.trim();
            final boolean ok = c.startsWith("(") && c.endsWith(")")
                    ? Stream.of(c.substring(1, c.length() - 1).split(" OR ")).anyMatch(a -> restriction(a.trim(), item))
                    : restriction(c, item);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean restriction(final String restriction, final Map<String, String> item) {
        final Matcher property = PROPERTY.matcher(restriction);
        if (!property.matches() || "Tags".equalsIgnoreCase(property.group(1))) {
            final String words = property.matches() ? property.group(3) : restriction;
            return "*".equals(words) || Stream.of(unquote(words).toLowerCase(Locale.ROOT).split("\\s+"))
                    .allMatch(w -> item.get("_text").contains(w));
        }
        final String name = property.group(1).equals("IndexDocId") ? "DocId" : property.group(1);
        final String actual = item.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue).findFirst().orElse("");
        final String expected = unquote(property.group(3));
        final int order;
        if ("DocId".equals(name)) {
            order = Long.compare(Long.parseLong(actual), Long.parseLong(expected));
        } else if ("LastModifiedTime".equalsIgnoreCase(name)) {
            order = Instant.parse(actual).compareTo(Instant.parse(expected.length() == 10 ? expected + "T00:00:00Z" : expected));
        } else {
            return actual.toLowerCase(Locale.ROOT).contains(expected.toLowerCase(Locale.ROOT));
        }
        return switch (property.group(2)) {
            case ">=" -> order >= 0;
            case "<=" -> order <= 0;
            case ">" -> order > 0;
            case "<" -> order < 0;
            default -> order == 0;
        };
    }

    // ---- the folder tree ----

    private List<Path> siteDirs() {
        return children(root, true);
    }

    private static List<Path> children(final Path dir, final boolean directories) {
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(p -> Files.isDirectory(p) == directories).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The file or directory of a server-relative URL (/sites/{site}/...), or null. */
    private Path resolve(final String serverRelative) {
        if (!serverRelative.startsWith("/sites/")) {
            return null;
        }
        final Path path = root.resolve(serverRelative.substring("/sites/".length())).normalize();
        return path.startsWith(root) && Files.exists(path) ? path : null;
    }

    private String serverRelative(final Path path) {
        return "/sites/" + root.relativize(path).toString().replace('\\', '/');
    }

    private String siteId(final Path dir) {
        return uuid("site:" + serverRelative(dir));
    }

    private static String url(final String host, final String serverRelative) {
        return "https://" + host + serverRelative.replace(" ", "%20");
    }

    private static String host(final HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static Instant modified(final Path path) {
        try {
            return Files.getLastModifiedTime(path).toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        } catch (IOException e) {
            return Instant.EPOCH;
        }
    }

    private static long size(final Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            return 0;
        }
    }

    private static Object[] notFound() {
        return new Object[] {404, Map.of("error", Map.of("code", "-2147024894, System.IO.FileNotFoundException",
                "message", Map.of("lang", "en-US", "value", "File Not Found.")))};
    }

    private static Map<String, Object> error(final String message) {
        return Map.of("error", Map.of("code", "stand-in", "message", Map.of("lang", "en-US", "value", message)));
    }

    private static Map<String, Object> verbose(final List<?> results) {
        return Map.of("d", Map.of("results", results));
    }

    private static Map<String, String> form(final String encoded) {
        final Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String unquote(final String value) {
        final String v = value.trim();
        return v.length() > 1 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))
                ? v.substring(1, v.length() - 1) : v;
    }

    private static String uuid(final String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String random() {
        final byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(final byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
