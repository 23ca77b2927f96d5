/*
 * Counts dictionary terms in a shredding report's paragraphs and serves the counts back in three
 * views. The reanalysis streams the report's paragraphs, counts every dictionary term in each
 * paragraph's stored text with countHits, and writes the updated stats JSON of all paragraphs in
 * one batch. The read views load the paragraphs and the report dictionary's term types. They then
 * count the caller's terms per paragraph or per sentence, taking criticality and notes from the
 * stored review JSON. The section view merges consecutive paragraph rows. All matching goes
 * through countHits and pattern, so both paths count a term the same way.
 */
package com.calvitra.dictionarysearch.service;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.dto.DictionaryTermType;
import com.calvitra.dictionary.repository.DictionaryRepository;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.enums.TermInstanceType;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.service.shredding.ParagraphAnalysisService;
import com.calvitra.service.dictionary.model.Dictionary;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;

/**
 * Dictionary search over a shredding report's paragraphs: the hits of each dictionary term per
 * paragraph, and the report's paragraphs, sentences or sections with the terms found in them.
 */
@Service
@RequiredArgsConstructor
public class DictionarySearchDocumentService {

    private final DictionaryRepository dictionaryRepository;
    private final ShreddingReportParagraphRepository shreddingReportParagraphRepository;

    /** Counts each term of the dictionary in each paragraph's text and stores the counts as the paragraph's "hits". */
    public void reanalyzeStatsForShreddingReport(final Dictionary dictionary, final String documentName, final ShreddingReport report) {
        // Terms are loaded once and reused for every paragraph of the stream.
        final List<DictionaryTerm> terms = dictionaryRepository.findTerms(dictionary.getId());
        // New stats are collected by paragraph id and written only after the paragraph stream is
        // closed; if counting throws, nothing is written.
        final Map<Integer, JSONB> updated = new HashMap<>();
        // Try-with-resources closes the repository stream even when a paragraph fails.
        try (Stream<ShreddingReportParagraph> paragraphs = shreddingReportParagraphRepository.streamParagraphsByReportId(report.getId())) {
            paragraphs.forEach(paragraph -> {
                final ObjectNode stats = ParagraphAnalysisService.stats(paragraph);
                // A paragraph without a "text" field is counted as the empty string.
                final String text = stats.path("text").asText("");
                // putObject replaces any earlier hits object, so counts from a previous analysis
                // that no longer match are dropped rather than kept.
                final ObjectNode hits = stats.putObject(ParagraphAnalysisService.HITS);
                for (DictionaryTerm term : terms) {
                    final int count = countHits(text, term.getTerm(), term.getDictionaryTermType());
                    // Only terms that were found are stored; a missing key means zero hits.
                    if (count > 0) {
                        // Keyed by term text, so a text listed twice in the dictionary keeps the
                        // later term's count.
                        hits.put(term.getTerm(), count);
                    }
                }
                updated.put(paragraph.getId(), ParagraphAnalysisService.write(stats));
            });
        }
        // Runs also for a report without paragraphs, with an empty map.
        shreddingReportParagraphRepository.batchUpdateStats(report.getId(), updated);
    }

    /** How often the term occurs in the text as a whole word or phrase (case-insensitive), or matches as a pattern. */
    public static int countHits(final String text, final String term, final DictionaryTermType type) {
        // A blank term is refused because the quoted empty term between the lookarounds would
        // match at every boundary position of the text.
        if (term == null || term.isBlank() || text == null) {
            return 0;
        }
        // Example: term "tax" as a word in "Tax, taxes and TAX." matches "Tax" and "TAX" but not
        // "taxes", so the count is 2.
        final Matcher matcher = pattern(term, type).matcher(text);
        int count = 0;
        // Each find starts after the previous match, so matches never overlap: the pattern "aa"
        // counts 2 in "aaaa", not 3.
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static Pattern pattern(final String term, final DictionaryTermType type) {
        // UNICODE_CASE makes case folding cover non-ASCII letters too, so "Ä" also matches "ä";
        // the flags apply to user patterns as well.
        final int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        // Only PATTERN terms are compiled as a regular expression; any other type, including null,
        // is matched literally.
        if (type == DictionaryTermType.PATTERN) {
            try {
                return Pattern.compile(term, flags);
            } catch (PatternSyntaxException e) {
                // An invalid pattern is searched for as written.
            }
        }
        // Pattern.quote makes metacharacters literal (so "C++" works), and the lookarounds require
        // no letter or digit of any script right before or after. So "tax" is not found in
        // "syntax" or "tax2", but is found in "tax-free" and "tax_rate".
        return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])", flags);
    }

    /** The report's paragraphs (by paragraph; also when unset) or sentences with their terms, leaving out hidden paragraph indexes. */
    public List<ShreddingTermInstancesResponse> getNextgenShreddingTermInstances(final String username, final List<String> allMatchingTerms,
                                                                                 final ShreddingReport report, final NextgenDocument document,
                                                                                 final Boolean byParagraph, final List<Integer> hiddenParagraphs) {
        // Terms missing from the report's dictionary get a null type and are matched as literal
        // words.
        final Map<String, DictionaryTermType> types = termTypes(report);
        final List<ShreddingTermInstancesResponse> responses = new ArrayList<>();
        // The paragraphs are collected into a list first, so the database stream is already closed
        // while responses are built.
        for (ShreddingReportParagraph paragraph : paragraphs(report)) {
            final ObjectNode stats = ParagraphAnalysisService.stats(paragraph);
            // A paragraph without an index reads as 0, so hiding index 0 also hides those
            // paragraphs.
            final int index = stats.path("index").asInt();
            if (hiddenParagraphs != null && hiddenParagraphs.contains(index)) {
                continue;
            }
            // A missing or null section number stays null.
            final String section = stats.path("sectionNumber").asText(null);
            // A null flag means the paragraph view; the null check comes first so unboxing cannot
            // fail.
            if (byParagraph == null || byParagraph) {
                // In the paragraph view the whole paragraph stats act as the review, so
                // criticality and notes are read at paragraph level.
                responses.add(response(paragraph.getId(), index, null, section, stats.path("text").asText(""), allMatchingTerms, types, stats));
            } else {
                final List<String> sentences = ParagraphAnalysisService.sentences(stats.path("text").asText(""));
                // Reviews are paired with sentences by position; when the array is shorter or
                // absent, get(i) returns null and that sentence is reported as UNMARKED with no
                // notes.
                final JsonNode reviews = stats.path(ParagraphAnalysisService.SENTENCES);
                for (int i = 0; i < sentences.size(); i++) {
                    responses.add(response(paragraph.getId(), index, i, section, sentences.get(i), allMatchingTerms, types, reviews.get(i)));
                }
            }
        }
        return responses;
    }

    /** Both views of the report. */
    public Map<TermInstanceType, List<ShreddingTermInstancesResponse>> getParagraphAndSentenceTermInstances(
            final String username, final List<String> allMatchingTerms, final ShreddingReport report, final NextgenDocument document,
            final List<Integer> hiddenParagraphs) {
        // EnumMap keeps the two views in the enum's declared order.
        final Map<TermInstanceType, List<ShreddingTermInstancesResponse>> result = new EnumMap<>(TermInstanceType.class);
        // Each view is a full separate pass, reading the paragraphs and dictionary terms again.
        result.put(TermInstanceType.PARAGRAPH,
                getNextgenShreddingTermInstances(username, allMatchingTerms, report, document, true, hiddenParagraphs));
        result.put(TermInstanceType.SENTENCE,
                getNextgenShreddingTermInstances(username, allMatchingTerms, report, document, false, hiddenParagraphs));
        return result;
    }

    /**
     * The report's sections: a paragraph with a section number opens a section, and the paragraphs
     * after it belong to it until the next one (paragraphs before the first form a section without
     * a number). Each has its paragraphs' text, terms and hits.
     */
    public List<ShreddingTermInstancesResponse> getNextgenShreddingTermInstancesAsSections(final String username,
                                                                                          final List<String> allMatchingTerms,
                                                                                          final ShreddingReport report,
                                                                                          final NextgenDocument document) {
        final List<ShreddingTermInstancesResponse> sections = new ArrayList<>();
        ShreddingTermInstancesResponse current = null;
        // Sections never leave out hidden paragraphs, because null is passed as the hidden list.
        for (ShreddingTermInstancesResponse paragraph : getNextgenShreddingTermInstances(username, allMatchingTerms, report, document,
                true, null)) {
            // A paragraph with no section number continues the current section. Example: numbers
            // null, "1", null, "1", "2" give three sections: the unnumbered first one, "1" with
            // three paragraphs, and "2". A number that comes back after another number opens a new
            // section.
            if (current == null || (paragraph.getSectionNumber() != null && !Objects.equals(paragraph.getSectionNumber(), current.getSectionNumber()))) {
                // The section takes its first paragraph's id and index; its terms are copied so
                // merging never changes that paragraph's list. Criticality, notes and sentence
                // index are not carried over.
                current = ShreddingTermInstancesResponse.builder().paragraphId(paragraph.getParagraphId())
                        .paragraphIndex(paragraph.getParagraphIndex()).sectionNumber(paragraph.getSectionNumber())
                        .text(paragraph.getText()).terms(new ArrayList<>(paragraph.getTerms())).hits(paragraph.getHits()).build();
                sections.add(current);
            } else {
                current.setText(current.getText() + "\n" + paragraph.getText());
                // LinkedHashSet drops repeated terms but keeps first-seen order.
                final Set<String> terms = new LinkedHashSet<>(current.getTerms());
                terms.addAll(paragraph.getTerms());
                current.setTerms(new ArrayList<>(terms));
                // Hits add up even when terms repeat: a section of paragraphs with 2 and 3 hits of
                // "tax" has terms ["tax"] and 5 hits.
                current.setHits(current.getHits() + paragraph.getHits());
            }
        }
        return sections;
    }

    /**
     * The review may be null, such as a sentence with no stored review.
     */
    private ShreddingTermInstancesResponse response(final int paragraphId, final int index, final Integer sentenceIndex, final String section,
                                                    final String text, final List<String> allMatchingTerms,
                                                    final Map<String, DictionaryTermType> types, final JsonNode review) {
        final List<String> found = new ArrayList<>();
        int hits = 0;
        // Found terms follow the caller's order; a term listed twice by the caller is reported and
        // counted twice.
        for (String term : allMatchingTerms) {
            final int count = countHits(text, term, types.get(term));
            if (count > 0) {
                found.add(term);
                hits += count;
            }
        }
        // A missing criticality becomes "UNMARKED", the same name the export's criticality filter
        // uses.
        final String criticality = review == null ? null : review.path(ParagraphAnalysisService.CRITICALITY).asText(null);
        return ShreddingTermInstancesResponse.builder().paragraphId(paragraphId).paragraphIndex(index).sentenceIndex(sentenceIndex)
                .sectionNumber(section).text(text).terms(found).hits(hits)
                .criticality(criticality == null ? "UNMARKED" : criticality)
                .notes(review == null ? null : review.path(ParagraphAnalysisService.NOTES).asText(null)).build();
    }

    private Map<String, DictionaryTermType> termTypes(final ShreddingReport report) {
        final Map<String, DictionaryTermType> types = new HashMap<>();
        // A report without a dictionary yields an empty map, so every term is matched literally.
        if (report.getDictionaryId() != null) {
            dictionaryRepository.findTerms(report.getDictionaryId()).forEach(t -> types.put(t.getTerm(), t.getDictionaryTermType()));
        }
        return types;
    }

    private List<ShreddingReportParagraph> paragraphs(final ShreddingReport report) {
        try (Stream<ShreddingReportParagraph> paragraphs = shreddingReportParagraphRepository.streamParagraphsByReportId(report.getId())) {
            // toList collects inside the try, before the stream is closed by leaving it.
            return paragraphs.toList();
        }
    }
}
