/*
 * Parses JSON text with org.json into the connector's site, collection, folder, file and search
 * responses, as well as tokens, page tokens, totals and error messages. Every list goes through
 * results, which accepts both the plain and the verbose wrapping. Every date goes through date,
 * which yields null instead of throwing. URLs from SharePoint are split into host and
 * site-relative paths so items can be matched against sites and requests. The class holds no
 * state, and each method works only on the string it is given.
 */
package com.calvitra.connector.sharepoint.helper;

import com.calvitra.docrepostarter.dto.SearchCollection;
import com.calvitra.docrepostarter.dto.SearchFile;
import com.calvitra.docrepostarter.dto.SearchFolder;
import com.calvitra.docrepostarter.dto.SearchItem;
import com.calvitra.docrepostarter.dto.SearchSite;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Collection;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.Folder;
import com.calvitra.docrepostarter.responses.Site;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the JSON of the Microsoft login and SharePoint REST answers to the connector's responses.
 * Lists come as {"value":[...]} (plain JSON) or {"d":{"results":[...]}} (odata=verbose).
 */
public class JsonHelper {

    /**
     * Lists whose BaseTemplate differs from this value are not turned into collections.
     */
    private static final int DOCUMENT_LIBRARY_TEMPLATE = 101;

    /**
     * access_token is required, and getString throws JSONException if it is absent. refresh_token
     * and expires_in may be missing and then become null, and a numeric expiry such as 3600 is
     * kept as the text 3600.
     */
    public AccessTokenResponse mapJsonToConnectorAuth(final String json) {
        final JSONObject token = new JSONObject(json);
        final Object expiresIn = token.opt("expires_in");
        return new AccessTokenResponse(token.getString("access_token"), token.optString("refresh_token", null),
            expiresIn == null ? null : expiresIn.toString());
    }

    public List<Site> mapJsonToSites(final String json) {
        final List<Site> sites = new ArrayList<>();
        for (final JSONObject value : results(new JSONObject(json))) {
            sites.add(toSite(value));
        }
        return sites;
    }

    /** The $skiptoken of the next page, from "@odata.nextLink"; null on the last page. */
    public String mapJsonToPagination(final String json) {
        // For example, a nextLink ending in ?$top=10&%24skiptoken=abc%3D gives the name $skiptoken
        // after decoding and returns abc%3D, still encoded as it was in the link.
        final String nextLink = new JSONObject(json).optString("@odata.nextLink", null);
        if (nextLink == null) {
            return null;
        }
        for (final String parameter : URI.create(nextLink).getRawQuery().split("&")) {
            // A parameter without = yields an empty name here, because Math.max turns the missing
            // index -1 into 0.
            final String name = URLDecoder.decode(parameter.substring(0, Math.max(parameter.indexOf('='), 0)),
                StandardCharsets.UTF_8);
            if ("$skiptoken".equals(name)) {
                return parameter.substring(parameter.indexOf('=') + 1);
            }
        }
        return null;
    }

    public Site mapJsonToSite(final String json) {
        final JSONObject site = new JSONObject(json);
        // Verbose answers wrap the site in d, while plain answers are the site object itself.
        return toSite(site.optJSONObject("d", site));
    }

    /** Visible document libraries; each path is the library's root folder relative to the site. */
    public List<Collection> mapJsonToCollections(final String json, final String sitePath) {
        final List<Collection> collections = new ArrayList<>();
        for (final JSONObject list : results(new JSONObject(json))) {
            // Only visible document libraries pass. optInt gives 0 when BaseTemplate is missing,
            // so such lists are skipped as well.
            if (list.optInt("BaseTemplate") != DOCUMENT_LIBRARY_TEMPLATE || list.optBoolean("Hidden")) {
                continue;
            }
            // DocumentTemplateUrl is "<site path>/<library root>/Forms/template.dotx".
            final String template = list.optString("DocumentTemplateUrl", "");
            // forms > 0 requires something before /Forms/, otherwise the root is rebuilt from the
            // site path and the title. For example, template /sites/a/Shared
            // Documents/Forms/template.dotx with sitePath /sites/a gives root /sites/a/Shared
            // Documents.
            final int forms = template.indexOf("/Forms/");
            final String root = forms > 0 ? template.substring(0, forms) : sitePath + "/" + list.getString("Title");
            // The site prefix is cut off, so /sites/a/Shared Documents is stored as /Shared
            // Documents. ItemCount stays null when absent rather than becoming 0.
            collections.add(new Collection(list.optString("Id"), list.getString("Title"),
                root.startsWith(sitePath) ? root.substring(sitePath.length()) : root,
                list.has("ItemCount") ? list.getInt("ItemCount") : null, date(list.optString("LastItemModifiedDate"))));
        }
        return collections;
    }

    public List<File> mapJsonToFiles(final String json, final FilesRequest filesRequest) {
        final List<File> files = new ArrayList<>();
        for (final JSONObject file : results(new JSONObject(json))) {
            // Every file gets the folder path of the request. Length may arrive as a number or a
            // string and is parsed through its text, and the last field is always null here.
            files.add(new File(file.optString("UniqueId"), file.getString("Name"), filesRequest.getPath(),
                file.has("Length") ? Long.valueOf(file.get("Length").toString()) : null,
                date(file.optString("TimeLastModified")), null));
        }
        return files;
    }

    /** Sub-folders of path (relative to the site); the library's "Forms" folder is left out. */
    public List<Folder> mapJsonToFolders(final String json, final String path) {
        final List<Folder> folders = new ArrayList<>();
        for (final JSONObject folder : results(new JSONObject(json))) {
            final String name = folder.getString("Name");
            if ("Forms".equals(name)) {
                continue;
            }
            // A folder's path is the parent path plus / and its name, so /Docs and Reports give
            // /Docs/Reports.
            folders.add(new Folder(folder.optString("UniqueId"), name, path + "/" + name,
                folder.has("ItemCount") ? folder.getInt("ItemCount") : null, date(folder.optString("TimeLastModified"))));
        }
        return folders;
    }

    /**
     * Search rows as items of the requested types. When sites are pinned, only items in a pinned
     * site are kept.
     */
    public List<SearchItem> extractSearchItems(final String json, final SearchRequest searchRequest,
                                               final List<Site> pinnedSites) {
        // Requested types are lowercased to match the lowercase type each item gets. An absent or
        // empty type list keeps every type.
        final List<String> itemTypes = searchRequest.getFilters().getItemTypes() == null ? List.of()
            : searchRequest.getFilters().getItemTypes().stream().map(String::toLowerCase).toList();
        final List<SearchItem> items = new ArrayList<>();
        // Rows and each row's Cells are read with the same plain-or-verbose rule. Every row
        // becomes a Key-to-Value map, with JSON null stored as null.
        for (final JSONObject row : results(relevantResults(new JSONObject(json)).getJSONObject("Table"), "Rows")) {
            final Map<String, String> cells = new HashMap<>();
            for (final JSONObject cell : results(row, "Cells")) {
                cells.put(cell.getString("Key"), cell.isNull("Value") ? null : cell.get("Value").toString());
            }
            final SearchItem item = toSearchItem(cells);
            if ((itemTypes.isEmpty() || itemTypes.contains(item.getType())) && inPinnedSite(item, cells, pinnedSites)) {
                items.add(item);
            }
        }
        return items;
    }

    public int extractTotalRows(final String json) {
        // A missing TotalRows yields 0.
        return relevantResults(new JSONObject(json)).optInt("TotalRows");
    }

    /**
     * The message of an error answer: {"error":{"message":{"value":...}}} (SharePoint),
     * {"odata.error":...}, {"error":{"message":"..."}} (v2.0) or {"error_description":...} (login).
     */
    public String extractErrorMessageFromResponse(final String json) {
        try {
            final JSONObject body = new JSONObject(json);
            // The login error takes precedence over the others, and odata.error takes precedence
            // over error when both are present.
            if (body.has("error_description")) {
                return body.getString("error_description");
            }
            final JSONObject error = body.has("odata.error") ? body.getJSONObject("odata.error") : body.optJSONObject("error");
            if (error == null) {
                return null;
            }
            final Object message = error.opt("message");
            // A message object yields its value member. A message of any other non-string type
            // raises ClassCastException, which, like unparsable JSON, returns null.
            return message instanceof JSONObject m ? m.optString("value", null) : (String) message;
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Returns consecutive batches of at most batchSize files: 5 files with size 2 give batches of
     * 2, 2 and 1. Each batch is a subList view backed by the given list, and an empty list gives
     * no batches.
     */
    public static List<List<File>> splitToBatches(final List<File> files, final int batchSize) {
        final List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < files.size(); i += batchSize) {
            batches.add(files.subList(i, Math.min(i + batchSize, files.size())));
        }
        return batches;
    }

    private static Site toSite(final JSONObject value) {
        final URI webUrl = URI.create(value.getString("webUrl"));
        // The name falls back from title to displayName to name, and otherwise is null. Path and
        // host come from webUrl, so a webUrl whose path is /sites/a stores /sites/a as the site
        // path.
        final String name = value.optString("title", value.optString("displayName", value.optString("name", null)));
        final Site site = new Site(webUrl.getPath(), name, webUrl.getAuthority());
        site.setId(value.optString("id", null));
        site.setWebUrl(webUrl.toString());
        site.setLastModified(date(value.optString("lastModifiedDateTime")));
        return site;
    }

    private static SearchItem toSearchItem(final Map<String, String> cells) {
        // Paths are made relative to the item's web: with an SPWebUrl path of /sites/a, a Path of
        // /sites/a/Docs/x.docx becomes /Docs/x.docx.
        final URI url = searchUri(cells.get("Path"));
        final String webPath = cells.get("SPWebUrl") == null ? "" : searchUri(cells.get("SPWebUrl")).getPath();
        final String path = url.getPath().startsWith(webPath) ? url.getPath().substring(webPath.length()) : url.getPath();
        final String contentClass = cells.getOrDefault("contentclass", "");
        final SearchItem.SearchItemBuilder<?, ?> builder;
        // The content class decides the kind of item, checked in this order. Sites keep the full
        // URL path, and anything that is neither site, list nor document is taken as a folder.
        if (contentClass.startsWith("STS_Site") || contentClass.equals("STS_Web")) {
            builder = SearchSite.builder().type("site").path(url.getPath()).webUrl(url.toString());
        } else if (contentClass.startsWith("STS_List_")) {
            builder = SearchCollection.builder().type("collection").sitePath(webPath).path(path);
        } else if ("true".equalsIgnoreCase(cells.get("IsDocument"))) {
            // A file's path is its parent folder, so /Docs/x.docx gives /Docs, and a path without
            // a slash gives an empty string.
            builder = SearchFile.builder().type("file").sitePath(webPath)
                .path(path.substring(0, Math.max(path.lastIndexOf('/'), 0)))
                .fileType(cells.get("FileExtension")).author(cells.get("Author"));
        } else {
            builder = SearchFolder.builder().type("folder").sitePath(webPath).path(path);
        }
        // The id falls back from UniqueId to Path. Rank, when present, must parse as a double, or
        // Double.valueOf throws NumberFormatException.
        return builder.id(cells.getOrDefault("UniqueId", cells.get("Path")))
            .name(cells.get("Title"))
            .host(url.getAuthority())
            .lastModified(date(cells.get("LastModifiedTime")))
            .relevanceScore(cells.get("Rank") == null ? null : Double.valueOf(cells.get("Rank")))
            .docId(cells.get("DocId"))
            .build();
    }

    private static boolean inPinnedSite(final SearchItem item, final Map<String, String> cells, final List<Site> pinnedSites) {
        if (pinnedSites == null || pinnedSites.isEmpty()) {
            return true;
        }
        final String itemPath = searchUri(cells.get("Path")).getPath();
        // The host compares without regard to case. The path must equal the site path or lie below
        // it after a slash, so /sites/ab does not count as inside /sites/a.
        return pinnedSites.stream().anyMatch(site -> site.getHost().equalsIgnoreCase(item.getHost())
            && (itemPath.equals(site.getPath()) || itemPath.startsWith(site.getPath() + "/")));
    }

    /** A URI for an unencoded search URL; characters not allowed in a URI are quoted. */
    private static URI searchUri(final String value) {
        try {
            final URL url = new URL(value);
            // The multi-argument URI constructor quotes characters a URI may not hold, such as
            // spaces, which URI.create would reject. Malformed input becomes an
            // IllegalArgumentException.
            return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef());
        } catch (MalformedURLException | URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject relevantResults(final JSONObject body) {
        // Verbose answers nest the query under d.query. Missing members make getJSONObject throw
        // JSONException.
        final JSONObject query = body.has("d") ? body.getJSONObject("d").getJSONObject("query") : body;
        return query.getJSONObject("PrimaryQueryResult").getJSONObject("RelevantResults");
    }

    private static List<JSONObject> results(final JSONObject body) {
        // d is checked first, so a verbose body is read that way even if it also has value.
        if (body.has("d")) {
            return results(body, "d");
        }
        return results(body, "value");
    }

    /** The objects of an array member, written plain ([...]) or verbose ({"results":[...]}). */
    private static List<JSONObject> results(final JSONObject body, final String member) {
        final Object value = body.opt(member);
        // A missing member, or one of another type, gives an empty list. Array entries must be
        // objects, or getJSONObject throws.
        final JSONArray array = value instanceof JSONObject o ? o.optJSONArray("results", new JSONArray())
            : value instanceof JSONArray a ? a : new JSONArray();
        final List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static OffsetDateTime date(final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Only text that carries an offset, as OffsetDateTime.parse requires, gives a value.
            // Blank or unparsable text gives null.
            return OffsetDateTime.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
