package com.calvitra.report.excel.impl;

import com.calvitra.document.repository.NounPhraseRepository;
import com.calvitra.documentstore.NounPhrase;
import com.calvitra.report.excel.impl.dictionary.DocumentWithTerms;
import com.calvitra.utils.ApplicationContextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Discovery report: one row per term of the documents' term lists, with its occurrences in each
 * document (from the folder's noun phrases, matched ignoring case) and in all of them.
 */
public class DiscoveryExcelReport extends ExcelReport {

    @Override
    public File generate() throws Exception {
        final NounPhraseRepository nounPhrases = ApplicationContextUtils.getApplicationContext().getBean(NounPhraseRepository.class);
        final List<DocumentWithTerms> documents = reportContext.getDocumentWithTermsList();
        final Set<String> terms = new LinkedHashSet<>();
        final List<Map<String, Integer>> counts = new ArrayList<>();
        final List<Object> header = new ArrayList<>(List.of("Term", "Total"));
        for (DocumentWithTerms document : documents) {
            terms.addAll(document.getTerms());
            final Map<String, Integer> occurrences = new HashMap<>();
            for (NounPhrase phrase : nounPhrases.getNounPhrases(reportContext.getFolderId(), document.getDocumentId())) {
                occurrences.merge(phrase.getLowerConcept(), phrase.getOccurrences(), Integer::sum);
            }
            counts.add(occurrences);
            header.add(document.getDocumentName());
        }

        final XlsxWorkbook workbook = new XlsxWorkbook();
        final List<List<Object>> rows = workbook.addSheet("Discovery");
        rows.add(header);
        for (String term : terms) {
            final List<Object> row = new ArrayList<>(List.of(term, 0));
            int total = 0;
            for (Map<String, Integer> occurrences : counts) {
                final int count = occurrences.getOrDefault(term.toLowerCase(Locale.ROOT), 0);
                row.add(count);
                total += count;
            }
            row.set(1, total);
            rows.add(row);
        }
        final File file = newReportFile("Discovery");
        workbook.write(file);
        return file;
    }
}
