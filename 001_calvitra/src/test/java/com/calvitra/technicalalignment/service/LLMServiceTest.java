/*
 * Exercises LLMService's analysis calls in a full Spring context that extends LlmStandIn. The
 * calls covered are term extraction from paragraph texts, synonym generation with noun phrases and
 * bi-words, and proposal outline generation under a per-flow token limit stored in
 * LLM_FLOW_SETTINGS. The extraction test reads the llm.tokens.input counter before and after the
 * call to show that input tokens are metered.
 */
package com.calvitra.technicalalignment.service;

import static com.calvitra.documentstore.db.Tables.LLM_FLOW_SETTINGS;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.LlmStandIn;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.technicalalignment.dto.SynonymDto;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.dto.TermWithSynonymsDto;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The analysis LLM calls, on azure-openai against the stand-in. */
@SpringBootTest
class LLMServiceTest extends LlmStandIn {

    @Autowired
    private LLMService llmService;

    @Autowired
    private MeterRegistry meterRegistry;

    @Autowired
    private DSLContext dsl;

    @Test
    void extractsTermsAndCountsTheTokens() {
        // The counter is read before the call so the later check is relative, which means counts
        // left in the shared registry by other tests do not matter.
        double before = meterRegistry.counter("llm.tokens.input").count();

        List<TechnicalTermDto> terms = llmService.extractTechnicalTerms(List.of(
                "The contractor shall provide Cloud Hosting Services on AWS GovCloud.",
                "All data shall be stored in a PostgreSQL Database."));

        assertThat(terms).extracting(TechnicalTermDto::getTerm).contains("Cloud Hosting Services", "AWS GovCloud");
        // Only the category of AWS GovCloud is pinned, and it must be the single value Cloud; the
        // other terms' categories are left free.
        assertThat(terms).filteredOn(t -> t.getTerm().equals("AWS GovCloud"))
                .extracting(TechnicalTermDto::getCategory).containsExactly("Cloud");
        assertThat(meterRegistry.counter("llm.tokens.input").count()).isGreaterThan(before);
    }

    @Test
    void generatesSynonymsEnrichedWithNounPhrasesAndBiWords() {
        TaExtractedTerms term = new TaExtractedTerms();
        term.setTerm("Cloud Hosting Services (AWS GovCloud)");

        // The last argument, 3, is the number of synonyms asked for, and the assertion below
        // expects exactly three. An empty TaAnalyses is enough for this call.
        List<TermWithSynonymsDto> result = llmService.generateSynonyms(List.of(term), new TaAnalyses(), 3);

        assertThat(result).hasSize(1);
        assertThat(result.get(0).getSynonyms()).extracting(SynonymDto::getSynonym).hasSize(3).contains("AWS GovCloud");
        // The parenthesised term yields two noun phrases: the outer phrase first, then the
        // bracketed one.
        assertThat(result.get(0).getNounPhrases()).containsExactly("Cloud Hosting Services", "AWS GovCloud");
        // Bi-words are lower-cased pairs of adjacent words, so "Cloud Hosting Services" gives
        // "cloud hosting" and "hosting services".
        assertThat(result.get(0).getBiWords()).contains("cloud hosting", "hosting services");
    }

    @Test
    void repairsAnOutlineCutAtTheFlowsTokenLimit() throws Exception {
        // Inserts the row for provider azure-openai, model gpt-4o and flow proposal-outline with a
        // limit of 60. The outline reply is then cut at that limit and has to be repaired.
        dsl.insertInto(LLM_FLOW_SETTINGS).values("azure-openai", "gpt-4o", "proposal-outline", 60).execute();
        String prompt = """
                # CLASSIFIED SOLICITATION DOCUMENTS

                ## Section L
                ```
                Volume I: Technical Proposal, 30 pages.
                Describe the technical approach to network operations.
                ```

                ## Section C
                ```
                The contractor shall perform network operations and monitoring.
                ```
                """;

        // The finally block deletes the row, so later tests on the shared database run without
        // this low limit.
        try {
            String outline = llmService.generateProposalOutline(prompt).get();

            // Only the opening of the repaired JSON is checked, because what follows depends on
            // where the reply was cut.
            assertThat(outline).startsWith("{\"outline\":{\"volumes\":[{\"title\":\"Volume I Technical Proposal");
        } finally {
            dsl.deleteFrom(LLM_FLOW_SETTINGS).execute();
        }
    }
}
