/*
 * Static helpers turn connector response objects into plain maps and lists for the web layer to
 * write as JSON. Sites and search answers become one LinkedHashMap each, so their keys keep a
 * fixed order; libraries and folders become one HashMap per item, each stamped with the site host
 * and path the caller passed in, since the connector objects are read only for their own fields.
 */
package com.calvitra.collection.mapper;

import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.SearchResponse;
import com.calvitra.docrepostarter.responses.SitesResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shapes the connector's answers into the bodies of the SharePoint endpoints. */
public final class SharepointMapper {

    /**
     * Private so the class, which has only static methods, is never instantiated.
     */
    private SharepointMapper() {
    }

    /** {sites, nextSkipToken, hasMore}: nextSkipToken is sent back as ?nextSkipToken= for the next page. */
    public static Map<String, Object> mapSitesResponse(final SitesResponse response) {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("sites", response.getSites());
        body.put("nextSkipToken", response.getNextSkipToken());
        // hasMore is derived rather than read: a null skip token marks the last page, e.g. token
        // null gives hasMore false.
        body.put("hasMore", response.getNextSkipToken() != null);
        return body;
    }

    /** The site's document libraries, each with the site it belongs to. */
    public static List<Map<String, Object>> mapCollectionResponse(final CollectionsResponse response,
                                                                  final String siteHost, final String sitePath) {
        // Each item gets its own HashMap, so key order in the JSON is not fixed; toList returns an
        // unmodifiable list, empty when there are no libraries.
        return response.getCollections().stream().map(collection -> {
            final Map<String, Object> item = new HashMap<>();
            item.put("id", collection.getId());
            item.put("name", collection.getName());
            item.put("path", collection.getPath());
            item.put("itemCount", collection.getItemCount());
            item.put("lastModified", collection.getLastModified());
            item.put("siteHost", siteHost);
            item.put("sitePath", sitePath);
            return item;
        }).toList();
    }

    /** The sub-folders of path, each with its site and parent. */
    public static List<Map<String, Object>> mapFoldersResponse(final FoldersResponse response, final String siteHost,
                                                               final String sitePath, final String path) {
        return response.getFolders().stream().map(folder -> {
            final Map<String, Object> item = new HashMap<>();
            item.put("id", folder.getId());
            item.put("name", folder.getName());
            item.put("path", folder.getPath());
            // parentPath is the requested path, not read from the folder, so every item of one
            // answer carries the same value.
            item.put("parentPath", path);
            item.put("itemCount", folder.getItemCount());
            item.put("lastModified", folder.getLastModified());
            item.put("siteHost", siteHost);
            item.put("sitePath", sitePath);
            return item;
        }).toList();
    }

    /** {results, pagination, appliedFilters}; pagination.nextStartRow is the offset of the next page. */
    public static Map<String, Object> mapSearchSitesResponse(final SearchResponse response) {
        // Passes the three parts through as the connector returned them; nothing is filtered or
        // renamed.
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("results", response.getResults());
        body.put("pagination", response.getPagination());
        body.put("appliedFilters", response.getAppliedFilters());
        return body;
    }
}
