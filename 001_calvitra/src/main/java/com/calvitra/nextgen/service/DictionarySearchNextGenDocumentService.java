/*
 * Totals the dictionary hits of a shredding report from the stats JSON of its paragraphs. sumHits
 * streams the paragraphs in id order and adds up each paragraph's HITS object per term.
 * getDictionaryTerms then looks up each term's category in the report's dictionary and keeps only
 * the terms of the chosen categories. It builds a single response holding the total, the per-term
 * counts and the per-category sums.
 */
package com.calvitra.nextgen.service;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.repository.DictionaryRepository;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.service.shredding.ParagraphAnalysisService;
import com.calvitra.response.DocumentResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The dictionary hits stored on a shredding report's paragraphs, summed per term and per category. */
@Service
@RequiredArgsConstructor
public class DictionarySearchNextGenDocumentService {

    private final DictionaryService dictionaryService;
    private final DictionaryRepository dictionaryRepository;
    private final DictionarySearchValidator dictionarySearchValidator;
    private final ShreddingReportParagraphRepository shreddingReportParagraphRepository;

    /**
     * The document's hits (one response): in total, per term and per category, counting only the
     * given categories when some are named. With validate, the report must still match its dictionary.
     */
    public List<DocumentResponse> getDictionaryTerms(final ShreddingReport report, final String documentName, final Integer documentId,
                                                     final boolean validate, final Categories categories)
            throws DictionaryNotFoundException, ValidateException {
        if (validate) {
            // Runs before any paragraph is read, so a failed check throws before anything is
            // summed.
            dictionarySearchValidator.validateForNextgenDocument(dictionaryService.getDictionaryById(report.getDictionaryId()), report);
        }
        final Map<String, String> categoryOfTerm = new HashMap<>();
        // A report without a dictionary id makes no lookup, so every term falls into the blank
        // category.
        if (report.getDictionaryId() != null) {
            for (DictionaryTerm term : dictionaryRepository.findTerms(report.getDictionaryId())) {
                // A term with no category goes under "", the same key used for found terms missing
                // from the dictionary, so both are summed together.
                categoryOfTerm.put(term.getTerm(), term.getCategory() == null ? "" : term.getCategory());
            }
        }
        final List<String> selected = categories == null ? null : categories.getCategories();
        final Map<String, Integer> terms = new LinkedHashMap<>();
        final Map<String, Integer> byCategory = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<String, Integer> hit : sumHits(report).entrySet()) {
            final String category = categoryOfTerm.getOrDefault(hit.getKey(), "");
            // A null or empty selection keeps every term; otherwise a term counts only if its
            // category is selected. Example: hits {a:3, b:2}, with a in X and b in Y, and
            // selection [X] give total 3, terms {a:3} and categories {X:3}.
            if (selected != null && !selected.isEmpty() && !selected.contains(category)) {
                continue;
            }
            terms.put(hit.getKey(), hit.getValue());
            byCategory.merge(category, hit.getValue(), Integer::sum);
            total += hit.getValue();
        }
        return List.of(new DocumentResponse(documentId, documentName, total, terms, byCategory));
    }

    /** The terms found in the report's paragraphs, in the order they are first found. */
    public List<String> extractAllMatchingTerms(final ShreddingReport report, final NextgenDocument document) {
        // The order of first appearance comes from the LinkedHashMap built in sumHits.
        return new ArrayList<>(sumHits(report).keySet());
    }

    private Map<String, Integer> sumHits(final ShreddingReport report) {
        final Map<String, Integer> hits = new LinkedHashMap<>();
        // try-with-resources closes the stream, and the database result behind it, once summing
        // ends.
        try (Stream<ShreddingReportParagraph> paragraphs = shreddingReportParagraphRepository.streamParagraphsByReportId(report.getId())) {
            // Counts for the same term add up across paragraphs, so {x:2} and {x:1, y:4} make
            // {x:3, y:4}. A paragraph with no HITS gives a Jackson missing node, which has no
            // fields and adds nothing.
            paragraphs.forEach(p -> ParagraphAnalysisService.stats(p).path(ParagraphAnalysisService.HITS).fields()
                    .forEachRemaining(e -> hits.merge(e.getKey(), e.getValue().asInt(), Integer::sum)));
        }
        return hits;
    }
}
