/*
 * Reads the content hash out of a file-properties JSON object and accepts both shapes: the verbose
 * one wrapped in d and the plain one.
 */
package com.calvitra.connector.sharepoint.util;

import org.json.JSONObject;

/** Reads values out of SharePoint JSON. */
public final class JsonUtil {

    /** File property holding the SHA-256 (hex) of the file's content. */
    public static final String CONTENT_HASH_PROPERTY = "vti_x005f_contenthash";

    private JsonUtil() {
    }

    /** The content hash from a file's properties, verbose ({"d":{...}}) or plain; null when absent. */
    public static String extractHashFromProperties(final JSONObject properties) {
        // When there is no d object, the properties object itself is searched.
        final JSONObject values = properties.optJSONObject("d", properties);
        return values.optString(CONTENT_HASH_PROPERTY, null);
    }
}
