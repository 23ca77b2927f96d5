/*
 * Binds paragraph JSON to Paragraph objects with unknown fields ignored. An array yields one
 * paragraph per element, any other root is bound as a single paragraph, and a null tree yields an
 * empty list. For example, [{...},{...}] gives two paragraphs and {...} gives one.
 */
package com.calvitra.parse.parsers;

import com.calvitra.analysisschema.entity.Paragraph;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads paragraph analysis JSON: one paragraph object, or an array of them. */
public final class ParagraphAnalysisJsonEventParser {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ParagraphAnalysisJsonEventParser() {
    }

    /** The paragraphs, as an ArrayList in the input's order. */
    public static List<Paragraph> parse(final InputStream in) throws IOException {
        final JsonNode root = MAPPER.readTree(in);
        final ArrayList<Paragraph> paragraphs = new ArrayList<>();
        if (root == null) {
            return paragraphs;
        }
        for (JsonNode node : root.isArray() ? root : List.of(root)) {
            paragraphs.add(MAPPER.treeToValue(node, Paragraph.class));
        }
        return paragraphs;
    }
}
