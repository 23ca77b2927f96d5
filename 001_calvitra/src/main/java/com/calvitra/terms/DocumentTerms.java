/*
 * Loads one document's stored analysis JSON, parses it, and sums each folder dictionary term's
 * occurrences into a map keyed by the id as a string. A second pass over the totals records the
 * smallest and largest count above zero. All the work happens in the constructor, so the getters
 * only read the results.
 */
package com.calvitra.terms;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.FolderDictionaryTermIdAsAttribute;
import com.calvitra.db.DocumentAnalysisLoader;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * The dictionary terms found in one document (from its stored analysis): occurrences by term id,
 * and the smallest and largest occurrence count above zero.
 */
@Getter
public class DocumentTerms {

    private final Map<String, Integer> termFrequencies = new HashMap<>();
    private int minTermCount;
    private int maxTermCount;

    public DocumentTerms(final int folderId, final String docRef) throws Exception {
        final DocumentAnalysisLoader.File file = DocumentAnalysisLoader.getFile(folderId, docRef);
        final DocumentAnalysis analysis = DocumentAnalysisJsonEventParser.parse(new ByteArrayInputStream(file.getContent().getBytes(StandardCharsets.UTF_8)));
        // With no dictionary terms the map stays empty and both counts stay 0.
        if (analysis.getFolderDictionaryTerms() == null || analysis.getFolderDictionaryTerms().getFolderDictionaryTerm() == null) {
            return;
        }
        for (FolderDictionaryTermIdAsAttribute term : analysis.getFolderDictionaryTerms().getFolderDictionaryTerm()) {
            // merge adds the counts of duplicate ids: id 5 with 3 occurrences and id 5 with 2
            // gives "5" → 5.
            termFrequencies.merge(term.getId().toString(), term.getOccurences(), Integer::sum);
        }
        for (int count : termFrequencies.values()) {
            if (count > 0) {
                // Zero stands for "not set yet", which is why zero totals are skipped; totals 4, 0
                // and 9 give a minimum of 4 and a maximum of 9.
                minTermCount = minTermCount == 0 ? count : Math.min(minTermCount, count);
                maxTermCount = Math.max(maxTermCount, count);
            }
        }
    }
}
