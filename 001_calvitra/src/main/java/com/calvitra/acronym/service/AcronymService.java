/*
 * Builds an acronym report for a nextgen document. Paragraphs are read as JSON rows from the
 * repository and fed one at a time to a prototype AcronymExtractor. Each paragraph's acronyms are
 * folded into a Uses record keyed by acronym, tracking the first paragraph, the total occurrences
 * and every paragraph-level definition. The records are then sorted by acronym into table rows,
 * and status grades how the definitions relate to the first use.
 */
package com.calvitra.acronym.service;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.terms.ParagraphInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/** Acronym reports of nextgen documents: each acronym with its definition and a status saying how it is defined. */
@Service
@RequiredArgsConstructor
public class AcronymService {

    /**
     * A shared ObjectMapper only parses here, and parsing needs no per-call configuration.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository;
    private final ObjectProvider<AcronymExtractor> acronymExtractors;

    /** Where an acronym is used and the definitions given for it, paragraph by paragraph. */
    private static final class Uses {
        /**
         * Set from the first paragraph where the acronym appears, so it is never null once an
         * entry exists.
         */
        private ParagraphInfo first;
        private int occurrences;
        private Integer firstDefinedAt;
        private final List<String> definitions = new ArrayList<>();
    }

    /** The acronyms of the document's paragraphs, leaving out those of the ignore list (any case). */
    public AcronymReport generateReport(final int nextgenDocumentId, final Collection<String> ignoreList) {
        final List<String> ignored = ignoreList.stream().map(t -> t.toLowerCase(Locale.ROOT)).toList();
        final Map<String, Uses> uses = new LinkedHashMap<>();
        // A fresh prototype per report; the same instance is reused across paragraphs because each
        // extraction clears the previous one.
        final AcronymExtractor extractor = acronymExtractors.getObject();
        for (ParagraphInfo paragraph : paragraphs(nextgenDocumentId)) {
            // Extracting one paragraph at a time gives one definition per paragraph per acronym. A
            // definition repeated in two paragraphs therefore shows up twice in definitions, while
            // repeats within one paragraph collapse to the first.
            extractor.extractAcronyms(List.of(paragraph));
            for (AcronymExtractor.Acronym acronym : extractor.getAcronyms()) {
                // Both sides are lowercased with Locale.ROOT, so "lfw" on the ignore list removes
                // "LFW".
                if (ignored.contains(acronym.acronym().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                final Uses use = uses.computeIfAbsent(acronym.acronym(), a -> new Uses());
                if (use.first == null) {
                    use.first = paragraph;
                }
                // The extractor counts every match in the paragraph, so this sums matches, not
                // paragraphs.
                use.occurrences += acronym.occurrences();
                if (acronym.definition() != null) {
                    use.definitions.add(acronym.definition());
                    if (use.firstDefinedAt == null) {
                        // Only the first defining paragraph is kept; status compares it with the
                        // first use.
                        use.firstDefinedAt = paragraph.getParagraphIndex();
                    }
                }
            }
        }
        final List<AcronymTableRow> rows = new ArrayList<>();
        // The LinkedHashMap holds paragraph order; sorting by key gives the rows in String order
        // of the acronym.
        uses.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            final Uses use = e.getValue();
            rows.add(AcronymTableRow.builder().name(e.getKey())
                    .definition(use.definitions.isEmpty() ? null : use.definitions.get(0))
                    .status(status(use)).paragraphIndex(use.first.getParagraphIndex())
                    .location("Paragraph " + (use.first.getParagraphIndex() + 1)).paragraph(use.first.getText())
                    .occurrences(use.occurrences).build());
        });
        return new AcronymReport(rows);
    }

    /**
     * Checks run in order: no definition, then differing definitions ignoring case, then the same
     * definition more than once, then position. Defined in paragraphs 1 and 4 as "Long form words"
     * and "long Form Words" gives "Repeated definition". First used in paragraph 2 and defined
     * only in 5 gives "Used before definition". A use and definition in the same paragraph counts
     * as "Defined".
     */
    private static String status(final Uses use) {
        if (use.definitions.isEmpty()) {
            return "Not defined";
        }
        if (use.definitions.stream().map(d -> d.toLowerCase(Locale.ROOT)).distinct().count() > 1) {
            return "Conflicting definitions";
        }
        if (use.definitions.size() > 1) {
            return "Repeated definition";
        }
        // firstDefinedAt is non-null here, because an empty definitions list returned earlier.
        return use.firstDefinedAt > use.first.getParagraphIndex() ? "Used before definition" : "Defined";
    }

    private List<ParagraphInfo> paragraphs(final int nextgenDocumentId) {
        final List<ParagraphInfo> paragraphs = new ArrayList<>();
        // Try-with-resources closes the repository stream even when a row fails to parse.
        try (Stream<String> rows = nextgenDocumentParagraphRepository.streamParagraphsStatsByDocumentId(nextgenDocumentId)) {
            rows.forEach(row -> {
                try {
                    final JsonNode node = MAPPER.readTree(row);
                    // Missing fields fall back to empty text, index 0 and an empty page number
                    // rather than failing.
                    paragraphs.add(new ParagraphInfo(node.path("text").asText(""), node.path("index").asInt(), List.of(), null,
                            node.path("pageNumber").asText("")));
                } catch (IOException e) {
                    // forEach cannot throw a checked exception, so a malformed row aborts the
                    // whole report as an UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            });
        }
        return paragraphs;
    }
}
