/*
 * Checks that the input starts with a JSON object, reads it into a tree, and unwraps the
 * documentAnalysis member only when it is the object's sole field. The chosen node is then bound
 * to DocumentAnalysis with unknown fields ignored. For example, {"documentAnalysis": {...}} is
 * unwrapped, while {"documentAnalysis": {...}, "id": 7} is bound as a whole.
 */
package com.calvitra.parse.parsers;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stored document analysis JSON into a DocumentAnalysis, plain or wrapped in its root
 * name {"documentAnalysis": {...}}.
 */
public final class DocumentAnalysisJsonEventParser {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DocumentAnalysisJsonEventParser() {
    }

    public static DocumentAnalysis parse(final InputStream in) throws IOException {
        try (JsonParser parser = MAPPER.getFactory().createParser(in)) {
            // An array, a scalar or empty input fails here with IOException; readTree then reads
            // the object that starts at this token.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("A document analysis must be a JSON object");
            }
            final com.fasterxml.jackson.databind.JsonNode root = MAPPER.readTree(parser);
            final com.fasterxml.jackson.databind.JsonNode body = root.size() == 1 && root.has("documentAnalysis") ? root.get("documentAnalysis") : root;
            return MAPPER.treeToValue(body, DocumentAnalysis.class);
        }
    }
}
