/*
 * Reads and writes the stats JSON of shredding-report paragraphs and the analysis JSON of
 * documents, both kept as jOOQ JSONB. Every change follows one pattern: parse the stats into an
 * ObjectNode, edit it, and write it back onto the paragraph object; nothing is persisted here.
 * Sentence reviews are stored by position in the "sentences" array. The same splitter must
 * therefore be used when the array is built, when a shown sentence is looked up and when an index
 * is checked, or positions would stop matching the text.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.terms.ParagraphInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.jooq.JSONB;
import org.springframework.stereotype.Service;

/**
 * The stats JSON of a shredding report's paragraphs: the document paragraph's analysis (index,
 * text, section, numbering) plus "hits" (term to count), the paragraph's review ("criticality",
 * "notes") and its "sentences", each with its own review.
 */
@Service
public class ParagraphAnalysisService {

    public static final String CRITICALITY = "criticality";
    public static final String NOTES = "notes";
    public static final String SENTENCES = "sentences";
    public static final String HITS = "hits";

    /** Sentence ends, as the term-instance search splits sentences. */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
    /**
     * Any markup tag; stripped from shown paragraph text before it is compared with sentences.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]+>");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The paragraph's stats as a JSON object (an empty one when it has none). */
    public static ObjectNode stats(final ShreddingReportParagraph paragraph) {
        return read(paragraph.getStats());
    }

    public static ObjectNode read(final JSONB json) {
        // Null gives an empty object, and so does valid JSON that is not an object, such as an
        // array; only malformed JSON throws.
        if (json == null) {
            return MAPPER.createObjectNode();
        }
        try {
            final JsonNode node = MAPPER.readTree(json.data());
            return node instanceof ObjectNode object ? object : MAPPER.createObjectNode();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable paragraph stats", e);
        }
    }

    public static JSONB write(final JsonNode node) {
        return JSONB.valueOf(node.toString());
    }

    /** The paragraph's sentences, split as term instances split them. */
    public static List<String> sentences(final String text) {
        final List<String> sentences = new ArrayList<>();
        // Splits after . ! or ? followed by whitespace, keeping the punctuation: "Pay now. Then
        // ship! Ok" gives "Pay now.", "Then ship!" and "Ok". Empty or null text gives one empty
        // sentence, not none, because splitting an empty string returns it whole.
        for (String sentence : SENTENCE_END.split(text == null ? "" : text)) {
            sentences.add(sentence);
        }
        return sentences;
    }

    /** Gives the copied paragraph one review entry per sentence of its text and stores the sentence count. */
    public void initializeParagraphSentences(final ShreddingReportParagraph paragraph, final String documentName) {
        final ObjectNode stats = stats(paragraph);
        final List<String> sentences = sentences(stats.path("text").asText(""));
        // putArray replaces any existing sentences array, so running this again discards all
        // sentence reviews of the paragraph.
        final ArrayNode entries = stats.putArray(SENTENCES);
        // Each sentence gets an empty object; its review fields are added later by
        // updateSentenceCriticalityAndNotes.
        sentences.forEach(s -> entries.addObject());
        paragraph.setSentenceCount(sentences.size());
        paragraph.setStats(write(stats));
    }

    /** Clears the paragraph-level (or else the sentence-level) review of the paragraphs; returns the new stats by paragraph id. */
    public Map<Integer, JSONB> clearCriticalityAndNotes(final Collection<ShreddingReportParagraph> paragraphs,
                                                        final boolean clearParagraphLevel) {
        final Map<Integer, JSONB> cleared = new HashMap<>();
        for (ShreddingReportParagraph paragraph : paragraphs) {
            final ObjectNode stats = stats(paragraph);
            // Only one level is cleared per call; the other level's review is kept.
            if (clearParagraphLevel) {
                stats.remove(CRITICALITY);
                stats.remove(NOTES);
            } else {
                // withArray returns the existing array or adds an empty one, so a paragraph
                // without sentences is rewritten with an empty array.
                stats.withArray(SENTENCES).forEach(s -> {
                    ((ObjectNode) s).remove(CRITICALITY);
                    ((ObjectNode) s).remove(NOTES);
                });
            }
            paragraph.setStats(write(stats));
            // Keyed by paragraph id, so a paragraph passed twice appears once, with its last
            // stats.
            cleared.put(paragraph.getId(), paragraph.getStats());
        }
        return cleared;
    }

    public void updateParagraphCriticalityAndNotes(final ShreddingReportParagraph paragraph,
                                                   final AmendmentReportCriticality criticality, final String notes) {
        final ObjectNode stats = stats(paragraph);
        setReview(stats, criticality, notes);
        paragraph.setStats(write(stats));
    }

    /** Sets the review of one sentence; an index outside the paragraph's sentences is ignored. */
    public void updateSentenceCriticalityAndNotes(final ShreddingReportParagraph paragraph, final Integer sentenceIndex,
                                                  final AmendmentReportCriticality criticality, final String notes) {
        final ObjectNode stats = stats(paragraph);
        final ArrayNode sentences = stats.withArray(SENTENCES);
        // For an out-of-range index no entry is created and the paragraph's stats are left
        // untouched.
        if (sentenceIndex != null && sentenceIndex >= 0 && sentenceIndex < sentences.size()) {
            setReview((ObjectNode) sentences.get(sentenceIndex), criticality, notes);
            paragraph.setStats(write(stats));
        }
    }

    private static void setReview(final ObjectNode node, final AmendmentReportCriticality criticality, final String notes) {
        // A null criticality or null notes removes the field instead of writing a JSON null, so a
        // missing field always means not reviewed.
        if (criticality == null) {
            node.remove(CRITICALITY);
        } else {
            node.put(CRITICALITY, criticality.name());
        }
        if (notes == null) {
            node.remove(NOTES);
        } else {
            node.put(NOTES, notes);
        }
    }

    /** The criticality stored on a review node, or null. */
    public static AmendmentReportCriticality criticality(final JsonNode node) {
        // A missing field gives null through asText(null). A stored name that is not an
        // AmendmentReportCriticality constant makes valueOf throw IllegalArgumentException.
        final String value = node == null ? null : node.path(CRITICALITY).asText(null);
        return value == null ? null : AmendmentReportCriticality.valueOf(value);
    }

    /** The document's numbering symbols by symbol id (their position in the analysis' numSymbols). */
    public Map<String, String> extractSymbolsMap(final NextgenDocument document) {
        final Map<String, String> symbols = new HashMap<>();
        final JsonNode list = read(document.getAnalysis()).path("numSymbols").path("symbol");
        // Keys are the array positions as strings ("0", "1", ...); a document without numSymbols
        // gives an empty map.
        for (int i = 0; i < list.size(); i++) {
            symbols.put(String.valueOf(i), list.get(i).asText());
        }
        return symbols;
    }

    /** The stats of the report paragraph the paragraph info was made from (matched by paragraph index), or null. */
    public static JSONB extractStatsIgnoreEmpty(final Map<Integer, ShreddingReportParagraph> paragraphs, final ParagraphInfo info) {
        for (ShreddingReportParagraph paragraph : paragraphs.values()) {
            final ObjectNode stats = stats(paragraph);
            // The first paragraph whose stats index equals the info's index and whose text is
            // non-empty wins. A missing index reads as -1 and never matches a real one. Among
            // duplicates, which paragraph comes first depends on the map's iteration order.
            if (stats.path("index").asInt(-1) == info.getParagraphIndex() && stats.path("text").asText("").length() > 0) {
                return paragraph.getStats();
            }
        }
        return null;
    }

    /**
     * The review of the paragraph (by paragraph) or of the sentence the info shows (else). Notes of
     * a numbered paragraph start with its numbering symbol.
     */
    public Map.Entry<AmendmentReportCriticality, String> extractCriticalityAndNotes(final JSONB statsJson, final boolean isByParagraph,
                                                                                   final ParagraphInfo info, final Map<String, String> symbolsMap) {
        if (statsJson == null) {
            return new AbstractMap.SimpleEntry<>(null, null);
        }
        final ObjectNode stats = read(statsJson);
        JsonNode review = stats;
        if (!isByParagraph) {
            // Shown text is normalised before it is compared with stored sentences: tags are
            // stripped, HTML entities decoded, one leading bracketed label followed by a space
            // removed, and the ends trimmed. For example "<b>[3] Pay now.</b>" becomes "Pay now.".
            final String shown = StringEscapeUtils.unescapeHtml4(TAG.matcher(info.getText() == null ? "" : info.getText()).replaceAll(""))
                    .replaceFirst("^\\[[^\\]]*\\] ", "").trim();
            final List<String> sentences = sentences(stats.path("text").asText(""));
            // Exact match against trimmed sentences. For a repeated sentence, the first
            // occurrence's review is used, and no match gives null criticality and notes.
            final int index = sentences.stream().map(String::trim).toList().indexOf(shown);
            // An index beyond the stored sentences array makes get return null, which is treated
            // as no review.
            review = index < 0 ? null : stats.withArray(SENTENCES).get(index);
        }
        String notes = review == null ? null : review.path(NOTES).asText(null);
        final JsonNode symbolId = stats.path("numbering").path("symbolId");
        // The numbering symbol is prefixed only to non-blank notes of a paragraph whose symbolId
        // is in the map. With symbolId "2" mapped to "a)", the notes "check" become "a) check".
        if (notes != null && !notes.isBlank() && !symbolId.isMissingNode() && symbolsMap.containsKey(symbolId.asText())) {
            notes = symbolsMap.get(symbolId.asText()) + " " + notes;
        }
        return new AbstractMap.SimpleEntry<>(criticality(review), notes);
    }
}
