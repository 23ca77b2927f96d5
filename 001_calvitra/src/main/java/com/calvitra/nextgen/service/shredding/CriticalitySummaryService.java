/*
 * Maintains a per-criticality count of reviewed items in a shredding report's analysis JSON under
 * "criticalitySummary", shaped as {"counts": {...}}. A fresh or reset summary counts every item as
 * UNMARKED. During an update, the caller collects one CriticalityChange per item through
 * handleCriticalityChange, which reads each item's current review from its stats. The caller then
 * passes the list to saveUpdatedAnalysisWithCriticalitySummary, which shifts the counts and writes
 * the analysis both to the report object and through the repository. Criticalities are keyed by
 * enum name, with null keyed as UNMARKED.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.stereotype.Service;

/**
 * The count of a shredding report's reviewed items (paragraphs or sentences) per criticality, kept
 * as "criticalitySummary" in the report's analysis JSON; items not reviewed count as UNMARKED.
 */
@Service
@RequiredArgsConstructor
public class CriticalitySummaryService {

    static final String SUMMARY = "criticalitySummary";
    static final String UNMARKED = "UNMARKED";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ShreddingReportRepository shreddingReportRepository;

    /** A criticality that an item had, and the one it gets. */
    public record CriticalityChange(AmendmentReportCriticality from, AmendmentReportCriticality to) {
    }

    /** Puts a summary of count unmarked items into the document's analysis (the report copies it). */
    public void initializeCriticalitySummary(final NextgenDocument document, final int count) {
        // Only the document object changes; nothing is saved here, so the caller must persist the
        // document.
        final ObjectNode analysis = ParagraphAnalysisService.read(document.getAnalysis());
        analysis.set(SUMMARY, unmarked(count));
        document.setAnalysis(ParagraphAnalysisService.write(analysis));
    }

    public AmendmentReportCriticalitySummary extractCriticalitySummary(final JSONB analysis) {
        final JsonNode summary = ParagraphAnalysisService.read(analysis).path(SUMMARY);
        // A missing or JSON-null summary yields an empty summary object instead of failing.
        if (summary.isMissingNode() || summary.isNull()) {
            return new AmendmentReportCriticalitySummary();
        }
        return MAPPER.convertValue(summary, AmendmentReportCriticalitySummary.class);
    }

    /** Starts the report's summary again at count unmarked items. */
    public void resetCriticalitySummary(final ShreddingReport report, final int reportId, final int count) {
        final ObjectNode analysis = ParagraphAnalysisService.read(report.getAnalysis());
        analysis.set(SUMMARY, unmarked(count));
        saveAnalysis(report, reportId, analysis);
    }

    /** Records the change the update makes to the paragraph's (or its sentence's) criticality, if any. */
    public void handleCriticalityChange(final ShreddingReportParagraph paragraph, final ParagraphUpdateRequest.ParagraphUpdate update,
                                        final boolean isByParagraph, final List<CriticalityChange> changes) {
        final ObjectNode stats = ParagraphAnalysisService.stats(paragraph);
        // By paragraph, the paragraph's own stats are the reviewed item; otherwise the item is the
        // sentence at the update's index.
        JsonNode item = stats;
        if (!isByParagraph) {
            final JsonNode sentences = stats.path(ParagraphAnalysisService.SENTENCES);
            final Integer index = update.getSentenceIndex();
            // A missing or out-of-range sentence index records no change, in line with
            // ParagraphAnalysisService, which ignores such an update.
            if (index == null || index < 0 || index >= sentences.size()) {
                return;
            }
            item = sentences.get(index);
        }
        // Must run before the paragraph's stats are rewritten with the update. The old criticality
        // is read from the stats, and once they hold the new value, from equals to and nothing is
        // recorded.
        final AmendmentReportCriticality from = ParagraphAnalysisService.criticality(item);
        if (!Objects.equals(from, update.getCriticality())) {
            changes.add(new CriticalityChange(from, update.getCriticality()));
        }
    }

    /** Moves one item per change from its old criticality's count to its new one and stores the summary. */
    public void saveUpdatedAnalysisWithCriticalitySummary(final ShreddingReport report, final int reportId,
                                                          final List<CriticalityChange> changes) {
        final ObjectNode analysis = ParagraphAnalysisService.read(report.getAnalysis());
        final AmendmentReportCriticalitySummary summary = extractCriticalitySummary(report.getAnalysis());
        for (CriticalityChange change : changes) {
            // A count that would reach zero is removed, because computeIfPresent drops a key whose
            // function returns null. An absent from-key stays absent rather than going negative.
            // For example, counts {UNMARKED: 1} with one change from null to X end as {X: 1}.
            summary.getCounts().computeIfPresent(key(change.from()), (k, n) -> n > 1 ? n - 1 : null);
            summary.getCounts().merge(key(change.to()), 1, Integer::sum);
        }
        // Only the summary key is replaced; the rest of the analysis is written back unchanged.
        analysis.set(SUMMARY, MAPPER.valueToTree(summary));
        saveAnalysis(report, reportId, analysis);
    }

    private static String key(final AmendmentReportCriticality criticality) {
        return criticality == null ? UNMARKED : criticality.name();
    }

    private static ObjectNode unmarked(final int count) {
        final ObjectNode summary = MAPPER.createObjectNode();
        summary.putObject("counts").put(UNMARKED, count);
        return summary;
    }

    private void saveAnalysis(final ShreddingReport report, final int reportId, final ObjectNode analysis) {
        final JSONB json = ParagraphAnalysisService.write(analysis);
        // The report object is updated too, so later reads of it in the same flow see the new
        // summary.
        report.setAnalysis(json);
        shreddingReportRepository.updateAnalysis(reportId, json);
    }
}
