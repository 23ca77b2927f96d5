/*
 * Both public methods hand a list of analysis JSON texts to one private persist step and differ
 * only in the per-paragraph stats function they pass. persist finds the document's folder and
 * parses every text. It keeps the first analysis with the paragraphs of all of them joined in list
 * order. In one transaction it then replaces the document's paragraph rows and upserts its
 * analysis row in the schema named folder plus the folder id.
 */
package com.calvitra.db;

import static com.calvitra.documentstore.db.tables.Documents.DOCUMENTS;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.gate.GATEAnalyserUtils;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

/**
 * Writes a legacy document's analysis into its folder's schema: one paragraph row per paragraph
 * (text, words, sentence readability counts) and the whole analysis JSON in document_analysis.
 */
@Service
@RequiredArgsConstructor
public class AnalysisPersistenceUtilsService {

    private final DSLContext dsl;
    /**
     * Built here with default settings, this mapper serializes both the merged analysis and each
     * paragraph's stats map.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public void persistParagraphsGATEAnalysis(final int docId, final List<String> whitelist, final ReadabilityThresholdSettings thresholds,
                                              final List<String> analysisJsonList) throws IOException {
        // Whitelist words are lowercased with Locale.ROOT, so matching ignores case and does not
        // depend on the server locale. A null whitelist exempts nothing.
        final Set<String> exempt = whitelist == null ? Set.of() : whitelist.stream().map(w -> w.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // persist applies this function once per paragraph text, before the transaction opens.
        persist(docId, analysisJsonList, text -> {
            int longCount = 0;
            int veryLongCount = 0;
            final List<String> sentences = GATEAnalyserUtils.sentences(text);
            for (String sentence : sentences) {
                // Counts a sentence's words minus the exempt ones. Example: with cutoffs long 20
                // and very long 30, a 32-word sentence with 3 whitelisted words counts 29, so it
                // is long but not very long.
                final long words = GATEAnalyserUtils.words(sentence).stream().filter(w -> !exempt.contains(w.toLowerCase(Locale.ROOT))).count();
                // The very-long cutoff is tested first so that each sentence lands in at most one
                // bucket.
                if (words >= thresholds.getVeryLongSentenceCutoff()) {
                    veryLongCount++;
                } else if (words >= thresholds.getLongSentenceCutoff()) {
                    longCount++;
                }
            }
            // This map becomes the paragraph's stats JSON. Map.of fixes no key order.
            return Map.of("sentences", sentences.size(), "longSentences", longCount, "veryLongSentences", veryLongCount);
        });
    }

    /** Spreadsheet analyses: each paragraph is a cell's text, stored without readability counts. */
    public void persistExcelGATEAnalysis(final int docId, final List<String> analysisJsonList) throws IOException {
        // Every cell gets the same stats map, so no sentence splitting happens for spreadsheets.
        persist(docId, analysisJsonList, text -> Map.of("cell", true));
    }

    private void persist(final int docId, final List<String> analysisJsonList, final java.util.function.Function<String, Map<String, Object>> stats)
            throws IOException {
        final Integer folderId = dsl.select(DOCUMENTS.FOLDER_ID).from(DOCUMENTS).where(DOCUMENTS.ID.eq(docId)).fetchOne(DOCUMENTS.FOLDER_ID);
        // An unknown document fails before anything is parsed or written.
        if (folderId == null) {
            throw new IOException("Document " + docId + " does not exist");
        }
        DocumentAnalysis merged = null;
        final List<Paragraph> paragraphs = new ArrayList<>();
        for (String json : analysisJsonList) {
            // A parse failure propagates from here, and nothing has been written yet, because
            // writing starts only after the loop.
            final DocumentAnalysis analysis = DocumentAnalysisJsonEventParser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
            // Only the first analysis supplies the fields other than paragraphs; later ones
            // contribute only their paragraphs.
            merged = merged == null ? analysis : merged;
            if (analysis.getParagraph() != null) {
                paragraphs.addAll(analysis.getParagraph());
            }
        }
        // An empty list writes nothing, so the existing paragraph and analysis rows stay.
        if (merged == null) {
            return;
        }
        // The stored analysis carries every paragraph in input order, so it matches the paragraph
        // rows.
        merged.setParagraph(paragraphs);
        final String schema = "folder" + folderId;
        final String analysisJson = mapper.writeValueAsString(merged);
        final List<Object[]> rows = new ArrayList<>();
        // Rows and stats are built before the transaction, so a failing stats function or
        // serialization leaves the tables untouched.
        for (Paragraph p : paragraphs) {
            rows.add(new Object[]{docId, p.getIndex(), p.getPageNumber(), p.getSectionNumber(), p.getText(), p.getWordCount(),
                    mapper.writeValueAsString(stats.apply(p.getText()))});
        }
        // The delete, the inserts and the upsert share one transaction. A failure in any of them
        // rolls back to the previous rows.
        dsl.transaction(cfg -> {
            final DSLContext tx = DSL.using(cfg);
            // Deleting first makes a re-analysis replace the document's paragraphs instead of
            // adding to them.
            tx.execute("delete from " + schema + ".paragraph where doc_id = ?", docId);
            for (Object[] row : rows) {
                // index is quoted because it is a keyword, and the serialized stats text is cast
                // to jsonb.
                tx.execute("insert into " + schema + ".paragraph (doc_id, \"index\", page_number, section_number, text, word_count, stats) "
                        + "values (?, ?, ?, ?, ?, ?, ?::jsonb)", row);
            }
            // on conflict turns this into an upsert keyed on doc_id, so each document keeps a
            // single analysis row.
            tx.execute("insert into " + schema + ".document_analysis (doc_id, analysis) values (?, ?) "
                    + "on conflict (doc_id) do update set analysis = excluded.analysis", docId, analysisJson);
        });
    }
}
