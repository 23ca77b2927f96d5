/*
 * Utility holding a single URL-encoding helper.
 */
package com.calvitra.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers for values sent in web requests and responses. */
public final class WebServiceHelper {

    private WebServiceHelper() {
    }

    /** The value percent-encoded as UTF-8 for a URL or header parameter, spaces as "%20". */
    public static String encodeURLParameter(final String value) {
        // URLEncoder does form encoding, where a space becomes '+'. Replacing '+' turns "a b" into
        // "a%20b", and a literal plus was already encoded as %2B, so it is left alone.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
