package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.report.TermListManager;
import com.calvitra.terms.NextgenTermInstanceParams;
import com.calvitra.terms.ParagraphInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Loads and prepares {@link ParagraphInfo} objects for document shredding processing.
 *
 * <p>This component retrieves raw paragraph data via {@link TermListManager}, filters out
 * hidden paragraphs, enriches entries with review criticality and notes, and then filters
 * the results based on user-specified criticality criteria.</p>
 *
 * <p>Primary methods:
 * <ul>
 *   <li>{@link #load} — Orchestrates full retrieval and enrichment flow</li>
 *   <li>{@link #filterHiddenParagraphs} — Removes user-hidden paragraphs</li>
 *   <li>{@link #enrichWithReviewData} — Adds criticality and notes metadata</li>
 *   <li>{@link #filterByCriticality} — Filters paragraphs by user-selected criticality levels</li>
 * </ul>
 */
@Component
public class ShreddingParagraphInfoLoader {

    /**
     * Filter value that selects paragraphs by having review notes rather than by criticality name.
     * It is removed from the active set, so it never matches a criticality.
     */
    private static final String NOTES_FILTER_TOKEN = "NOTES";

    private final ContextManagerService contextManagerService;
    private final ShreddingReportParagraphRepository shreddingReportParagraphRepository;
    private final ParagraphAnalysisService paragraphAnalysisService;
    /**
     * Builds a TermListManager for a given username. The second constructor lets a different
     * factory be supplied in place of the default one.
     */
    private final Function<String, TermListManager> termListManagerFactory;

    @Autowired
    public ShreddingParagraphInfoLoader(
            ContextManagerService contextManagerService,
            ShreddingReportParagraphRepository shreddingReportParagraphRepository,
            ParagraphAnalysisService paragraphAnalysisService) {
        // The default factory creates a new TermListManager on every call to the username
        // function.
        this(
                contextManagerService,
                shreddingReportParagraphRepository,
                paragraphAnalysisService,
                (username) -> new TermListManager(username)
        );
    }

    public ShreddingParagraphInfoLoader(
            ContextManagerService contextManagerService,
            ShreddingReportParagraphRepository shreddingReportParagraphRepository,
            ParagraphAnalysisService paragraphAnalysisService,
            Function<String, TermListManager> termListManagerFactory) {
        this.contextManagerService = contextManagerService;
        this.shreddingReportParagraphRepository = shreddingReportParagraphRepository;
        this.paragraphAnalysisService = paragraphAnalysisService;
        this.termListManagerFactory = termListManagerFactory;
    }

    /**
     * Loads fully prepared paragraph information for a document, applying visibility filters,
     * enriching with review/criticality data, and filtering based on user criticality selections.
     *
     * @param shreddingReport the shredding report entity (provides ID for the paragraph lookup)
     * @param nextgenDocument the nextgen document (provides name and analysis for symbol detection)
     * @param allTermNames complete term list used for highlighting context
     * @param shredOptions options controlling shredding behavior and filters
     * @return list of processed {@link ParagraphInfo} objects
     */
    public List<ParagraphInfo> load(
            ShreddingReport shreddingReport,
            NextgenDocument nextgenDocument,
            List<String> allTermNames,
            ShredOptionsRequest shredOptions) {

        List<ParagraphInfo> paragraphInfos = loadParagraphInfos(
                shreddingReport,
                nextgenDocument.getName(),
                allTermNames,
                shredOptions
        );

        // Order matters. Hidden paragraphs are dropped before enrichment so they are not looked
        // up. The criticality filter must run after enrichment, since it reads the criticality and
        // notes set there.
        paragraphInfos = filterHiddenParagraphs(
                paragraphInfos,
                shredOptions.getHiddenParagraphs()
        );

        // The by-paragraph flag is the inverse of isSplitBySentence, the same value passed as
        // parseByParagraph when loading, so stats are read in the same mode the paragraphs were
        // parsed.
        enrichWithReviewData(
                paragraphInfos,
                shreddingReport,
                !shredOptions.isSplitBySentence(),
                nextgenDocument
        );

        return filterByCriticality(
                paragraphInfos,
                shredOptions.getCriticalityFilters()
        );
    }

    /**
     * Loads paragraph information for the document using provided options.
     *
     * <p>Creates {@link NextgenTermInstanceParams} with appropriate flags and delegates
     * to {@link TermListManager} to fetch all paragraphs, including non-matching ones.</p>
     *
     * @param shreddingReport the shredding report entity
     * @param documentName the nextgen document name
     * @param allTermNames complete list of terms
     * @param shredOptions shredding configuration
     * @return list of raw {@link ParagraphInfo} objects
     */
    public List<ParagraphInfo> loadParagraphInfos(
            ShreddingReport shreddingReport,
            String documentName,
            List<String> allTermNames,
            ShredOptionsRequest shredOptions) {

        // includeAllParagraphs keeps paragraphs with no term hits, so review data and hidden or
        // criticality filters can still apply to them.
        NextgenTermInstanceParams termInstanceParams =
                NextgenTermInstanceParams.builder()
                        .xmlElementName("DocumentDictionaryTerm")
                        .shreddingReport(shreddingReport)
                        .documentName(documentName)
                        .allMatchingTerms(allTermNames)
                        .includeAllParagraphs(true)
                        .parseByParagraph(!shredOptions.isSplitBySentence())
                        .splitBySearchTerm(shredOptions.isNewRowOnHit())
                        .useMultipleColours(true)
                        .highlightAllTerms(shredOptions.isHighlightAllTerms())
                        .displayRefsInContent(shredOptions.isDisplayRefsInContent())
                        .limit(0)
                        .ignoreList(Collections.emptyList())
                        .build();

        // The manager is created per call for the user in the current context.
        TermListManager manager =
                termListManagerFactory.apply(contextManagerService.getContext().getUsername());

        return manager.getShreddingNextgenDocListTermInstances(termInstanceParams);
    }

    /**
     * Filters out paragraphs that the user has explicitly chosen to hide.
     *
     * @param paragraphInfos full list of paragraphs returned from preloading
     * @param hiddenParagraphs list of paragraph IDs to exclude
     * @return filtered list excluding user-hidden paragraphs
     */
    public List<ParagraphInfo> filterHiddenParagraphs(
            List<ParagraphInfo> paragraphInfos,
            List<Integer> hiddenParagraphs) {

        // With no hidden IDs the input list itself is returned, not a copy. Otherwise a new list
        // is built.
        if (hiddenParagraphs == null || hiddenParagraphs.isEmpty()) {
            return paragraphInfos;
        }

        return paragraphInfos.stream()
                .filter(p -> !hiddenParagraphs.contains(p.getParagraphId()))
                .collect(Collectors.toList());
    }

    /**
     * Enriches each paragraph info with review data: criticality and reviewNotes.
     * Uses ParagraphAnalysisService to extract the report paragraph stats and retrieves symbols map
     * from NextgenDocument analysis for symbol detection in notes.
     *
     * @param paragraphInfos list of paragraphs to enrich
     * @param shreddingReport the shredding report whose stored paragraphs provide the stats
     * @param isByParagraph flag indicating whether processing is by paragraph or sentence
     * @param nextgenDocument the nextgen document for symbol detection
     */
    public void enrichWithReviewData(
            List<ParagraphInfo> paragraphInfos,
            ShreddingReport shreddingReport,
            boolean isByParagraph,
            NextgenDocument nextgenDocument) {

        // Keyed by stored paragraph ID. If the stream yields a duplicate ID, the later row
        // replaces the earlier one.
        Map<Integer, ShreddingReportParagraph> paragraphMap = new HashMap<>();
        shreddingReportParagraphRepository
                .streamParagraphsByReportId(shreddingReport.getId())
                .forEach(p -> paragraphMap.put(p.getId(), p));

        Map<String, String> symbolsMap = paragraphAnalysisService.extractSymbolsMap(
                convertToAnalysisDocument(nextgenDocument)
        );

        for (ParagraphInfo p : paragraphInfos) {
            JSONB stats = ParagraphAnalysisService.extractStatsIgnoreEmpty(paragraphMap, p);
            Map.Entry<AmendmentReportCriticality, String> critAndNotes = paragraphAnalysisService.extractCriticalityAndNotes(stats, isByParagraph, p, symbolsMap);
            // A null criticality becomes "UNMARKED", so every paragraph gets a non-null level and
            // "UNMARKED" can be chosen as a filter value.
            String level = critAndNotes.getKey() != null ? critAndNotes.getKey().name() : "UNMARKED";
            p.setCriticality(level);
            p.setReviewNotes(critAndNotes.getValue());
        }
    }

    /**
     * Filters paragraphs based on user-selected criticality filters.
     *
     * <p>Supports inclusion of:</p>
     * <ul>
     *   <li>Specific criticality levels</li>
     *   <li>The special value {@code "NOTES"} to include paragraphs with non-empty notes</li>
     * </ul>
     *
     * <p>If the "NOTES" filter is selected, paragraphs with non-empty {@code reviewNotes} are retained
     * even if their criticality level is not explicitly selected.</p>
     *
     * @param paragraphInfos list of enriched paragraphs
     * @param criticalityFilters list of requested filters (criticality level names and/or "NOTES")
     * @return filtered list of paragraphs
     */
    public List<ParagraphInfo> filterByCriticality(
            List<ParagraphInfo> paragraphInfos,
            List<String> criticalityFilters) {

        // No filters means every paragraph is kept, and the same list instance is returned.
        if (criticalityFilters == null || criticalityFilters.isEmpty()) {
            return paragraphInfos;
        }

        // Copied into a set so removing the notes token leaves the caller's list untouched;
        // duplicate filter values collapse.
        Set<String> activeFilters = new HashSet<>(criticalityFilters);
        boolean includeNotes = activeFilters.remove(NOTES_FILTER_TOKEN);

        return paragraphInfos.stream()
                .filter(p -> {
                    // Exact, case-sensitive match on the level name set during enrichment. For
                    // example, filters ["UNMARKED", "NOTES"] keep every unmarked paragraph plus
                    // any other paragraph with notes.
                    boolean matchesCriticality = activeFilters.contains(p.getCriticality());
                    String notes = p.getReviewNotes();
                    // Notes made only of whitespace count as no notes.
                    boolean hasNotes = notes != null && !notes.trim().isEmpty();
                    boolean matchesNotes = includeNotes && hasNotes;
                    return matchesCriticality || matchesNotes;
                })
                .collect(Collectors.toList());
    }

    /**
     * Creates a minimal NextgenDocument DTO for symbol extraction and criticality analysis.
     *
     * <p>Only carries:</p>
     * <ul>
     *   <li>{@code name}</li>
     *   <li>{@code analysis} — used by {@link ParagraphAnalysisService#extractSymbolsMap}</li>
     * </ul>
     *
     * @param nextgenDocument persisted nextgen document entity
     * @return lightweight DTO for analysis operations
     */
    private com.calvitra.nextgen.dto.NextgenDocument convertToAnalysisDocument(NextgenDocument nextgenDocument) {
        // Only name and analysis are copied; every other field of the DTO stays at its default.
        com.calvitra.nextgen.dto.NextgenDocument doc = new com.calvitra.nextgen.dto.NextgenDocument();
        doc.setName(nextgenDocument.getName());
        doc.setAnalysis(nextgenDocument.getAnalysis());
        return doc;
    }
}
