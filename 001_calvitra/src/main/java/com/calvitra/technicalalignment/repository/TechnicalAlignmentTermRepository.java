/*
 * Stores extracted terms through the base repository and answers the analysis queries: an
 * opportunity's documents within a workspace, an analysis's terms, and hit counts. Hits come from
 * plain SQL that counts a phrase in a paragraph's text by how much the text shrinks when the
 * phrase is removed. The same counting feeds the opportunity total, per-paragraph opportunity hits
 * and contract hits. createContractHitsFromAnalysis rebuilds ta_contract_hits from the terms
 * already stored with their synonyms, and findContractHitsByTerm reads back what it wrote.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.TA_EXTRACTED_TERMS;

import com.calvitra.documentstore.db.tables.pojos.Opportunity;
import com.calvitra.documentstore.db.tables.pojos.TaExtractedTerms;
import com.calvitra.documentstore.db.tables.records.TaExtractedTermsRecord;
import com.calvitra.technicalalignment.dto.TaOpportunityDocumentDto;
import com.calvitra.technicalalignment.dto.TaOpportunityDto;
import com.calvitra.technicalalignment.model.HitData;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Extracted terms of an analysis (ta_extracted_terms), the opportunity documents they come from,
 * and the counting of their occurrences in the paragraph texts (nextgen_document_paragraph.stats
 * ->> 'text', case-insensitive, non-overlapping).
 */
@Repository
public class TechnicalAlignmentTermRepository extends BaseJooqRepository<TaExtractedTerms, Integer> {

    /** Occurrences of the phrase {1} in the text {0}. */
    private static final String OCCURRENCES =
            "((length(lower({0})) - length(replace(lower({0}), lower({1}), ''))) / greatest(length({1}), 1))";

    /** Paragraph texts of the documents linked to the analysis (ta_analysis_documents). */
    private static final String ANALYSIS_PARAGRAPHS = """
            SELECT p.id, p.nextgen_document_id, coalesce(p.stats ->> 'text', '') AS text
            FROM ta_analysis_documents d
            JOIN nextgen_document_paragraph p ON p.nextgen_document_id = d.nextgen_document_id
            WHERE d.ta_analysis_id = ?""";

    public TechnicalAlignmentTermRepository(DSLContext dslContext) {
        super(dslContext);
    }

    @Override
    protected Table<? extends Record> getTable() {
        return TA_EXTRACTED_TERMS;
    }

    @Override
    protected Class<TaExtractedTerms> getEntityClass() {
        return TaExtractedTerms.class;
    }

    @Override
    protected void mapEntityToRecord(TaExtractedTerms entity, Record entityRecord) {
        // The cast holds because createNewRecord builds the record from TA_EXTRACTED_TERMS. The id
        // is not copied, so the database assigns it.
        TaExtractedTermsRecord termRecord = (TaExtractedTermsRecord) entityRecord;
        termRecord.setTaAnalysesId(entity.getTaAnalysesId());
        termRecord.setTerm(entity.getTerm());
        termRecord.setCategory(entity.getCategory());
        termRecord.setFrequencyCount(entity.getFrequencyCount());
        termRecord.setSynonyms(entity.getSynonyms());
        termRecord.setBiWords(entity.getBiWords());
        termRecord.setNounPhrases(entity.getNounPhrases());
        termRecord.setHitDetails(entity.getHitDetails());
    }

    /** The opportunity of the workspace with all its documents; empty when it is not in the workspace. */
    public List<TaOpportunityDto> findOpportunityById(Integer opportunityId, Integer workspaceId) {
        // noCondition adds no filter, so every document that opportunity_docs links to the
        // opportunity is returned.
        return findOpportunityDocuments(opportunityId, workspaceId, DSL.noCondition());
    }

    public Optional<Opportunity> findOpportunityById(Integer opportunityId) {
        // Unlike the two-argument overload, this lookup does not check the workspace.
        return dslContext.selectFrom(OPPORTUNITY).where(OPPORTUNITY.ID.eq(opportunityId)).fetchOptionalInto(Opportunity.class);
    }

    /** As findOpportunityById, with only the opportunity's documents among the given ids. */
    public List<TaOpportunityDto> findOpportunityByIdWithDocuments(Integer opportunityId, Integer workspaceId,
            Integer[] documentIds) {
        // Ids that are not among the opportunity's documents drop out through the join. An empty
        // array still yields the opportunity, but with no documents.
        return findOpportunityDocuments(opportunityId, workspaceId, NEXTGEN_DOCUMENT.ID.in(documentIds));
    }

    private List<TaOpportunityDto> findOpportunityDocuments(Integer opportunityId, Integer workspaceId,
            Condition documentFilter) {
        // The workspace check runs first. An opportunity outside the workspace gives an empty list
        // rather than an exception, and otherwise the list holds exactly one opportunity.
        boolean inWorkspace = dslContext.fetchExists(OPPORTUNITY,
                OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)));
        if (!inWorkspace) {
            return List.of();
        }
        List<TaOpportunityDocumentDto> documents = dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                .from(OPPORTUNITY_DOCS)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(opportunityId).and(documentFilter))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetch(r -> {
                    TaOpportunityDocumentDto document = new TaOpportunityDocumentDto();
                    document.setDocumentId(r.get(NEXTGEN_DOCUMENT.ID));
                    document.setDocumentName(r.get(NEXTGEN_DOCUMENT.NAME));
                    return document;
                });
        TaOpportunityDto opportunity = new TaOpportunityDto();
        opportunity.setOpportunityId(opportunityId);
        opportunity.setDocuments(documents);
        return List.of(opportunity);
    }

    public Optional<TaExtractedTerms> findByOpportunityTermForAnAnalysis(Integer analysisId, String term) {
        // Only one row comes back. With no ORDER BY, the database picks which one when the
        // analysis holds the same term more than once.
        return dslContext.selectFrom(TA_EXTRACTED_TERMS)
                .where(TA_EXTRACTED_TERMS.TA_ANALYSES_ID.eq(analysisId).and(TA_EXTRACTED_TERMS.TERM.eq(term)))
                .limit(1)
                .fetchOptionalInto(TaExtractedTerms.class);
    }

    public List<TaExtractedTerms> findByAnalysisId(Integer analysisId) {
        // Ordering by id returns the terms in the order they were stored.
        return dslContext.selectFrom(TA_EXTRACTED_TERMS).where(TA_EXTRACTED_TERMS.TA_ANALYSES_ID.eq(analysisId))
                .orderBy(TA_EXTRACTED_TERMS.ID).fetchInto(TaExtractedTerms.class);
    }

    /** The analysis's contract hits (ta_contract_hits) summed per term and contract document, keyed by term id. */
    public Map<Integer, List<HitData>> findContractHitsByTerm(Integer analysisId) {
        // hits are summed over paragraphs for each term and document and cast to int. fetchGroups
        // keys by the term id in column 0, so each term maps to one HitData per contract document
        // it has hits in.
        return dslContext.resultQuery("""
                        SELECT e.id, e.term, e.category, e.frequency_count, sum(h.hits)::int, h.nextgen_document_id
                        FROM ta_contract_hits h JOIN ta_extracted_terms e ON e.id = h.ta_extracted_terms_id
                        WHERE h.ta_analyses_id = ?
                        GROUP BY e.id, h.nextgen_document_id""", analysisId)
                .fetchGroups(r -> r.get(0, Integer.class), r -> new HitData(r.get(1, String.class), r.get(2, String.class),
                        r.get(3, Integer.class), r.get(4, Integer.class), r.get(5, Integer.class)));
    }

    /** Occurrences of the term in the paragraphs of the analysis's documents. */
    public Integer getTermCountIntoFromOpportunitiesDocumentsInTheAnalysis(String term, Integer analysisId) {
        // Occurrences are computed as (length of text - length of text with the phrase removed) /
        // phrase length, using integer division on lower-cased text. For example, "Java and java"
        // with "java": (13 - 5) / 4 = 2. Matches do not overlap, so "aa" in "aaa" counts 1. The
        // term fills both ? of OCCURRENCES, then analysisId fills the paragraph query, and no
        // paragraphs gives 0.
        return dslContext.fetchOne(
                "SELECT coalesce(sum(" + OCCURRENCES.replace("{0}", "t.text").replace("{1}", "?") + "), 0)::int"
                        + " FROM (" + ANALYSIS_PARAGRAPHS + ") t",
                term, term, analysisId).get(0, Integer.class);
    }

    /**
     * For every term of the analysis, its hits in the paragraphs of the analysis's documents as
     * [{documentId, paragraphId, hits}], keyed by term id; terms without hits are left out.
     */
    public Map<Integer, JSONB> createOpportunityHitsForTerms(Integer analysisId) {
        // Here the phrase is the term column itself, so each term row is counted against each
        // paragraph without extra bindings.
        String occurrences = OCCURRENCES.replace("{0}", "t.text").replace("{1}", "e.term");
        // Every term of the analysis is paired with every paragraph of its documents, and only
        // pairs with hits above zero are kept. These are gathered per term into a JSON array
        // ordered by paragraph id, e.g. [{"documentId":5,"paragraphId":11,"hits":2}]. Empty terms
        // are skipped. Both ? take the analysis id, so their order does not matter.
        return dslContext.resultQuery("""
                        SELECT h.term_id, jsonb_agg(jsonb_build_object('documentId', h.nextgen_document_id,
                                'paragraphId', h.id, 'hits', h.hits) ORDER BY h.id)::text AS hit_details
                        FROM (SELECT e.id AS term_id, t.nextgen_document_id, t.id, %s AS hits
                              FROM ta_extracted_terms e, (%s) t
                              WHERE e.ta_analyses_id = ? AND e.term <> '') h
                        WHERE h.hits > 0
                        GROUP BY h.term_id""".formatted(occurrences, ANALYSIS_PARAGRAPHS),
                        analysisId, analysisId)
                .fetchMap(r -> r.get(0, Integer.class), r -> JSONB.jsonb(r.get(1, String.class)));
    }

    /**
     * Replaces the analysis's contract hits (ta_contract_hits): for each contract of
     * ta_analyses.contracts, each listed document that contract_docs links to it, each paragraph,
     * the occurrences of every term and of its synonyms; a synonym inside the term or holding it
     * (e.g. its singular or plural) is left out, as the term's own matches count it already.
     * Returns the number of hit rows.
     */
    public Integer createContractHitsFromAnalysis(Integer analysisId) {
        // Deleting first makes a rerun replace the analysis's hits instead of adding to them.
        // Whether the delete and the insert are atomic depends on the caller's transaction.
        dslContext.execute("DELETE FROM ta_contract_hits WHERE ta_analyses_id = ?", analysisId);
        String occurrences = OCCURRENCES.replace("{0}", "coalesce(p.stats ->> 'text', '')").replace("{1}", "ph.phrase");
        // Contracts and their document lists come from the analysis's JSON, and the contract_docs
        // join keeps only documents truly linked to that contract. For each paragraph and term,
        // the term and its remaining synonyms are counted and summed. For "server" with synonyms
        // "servers" and "host", "servers" is dropped; the text "server host servers" then gives 2
        // + 1 = 3. The occurrence text holds no ?, so analysisId is the only binding.
        return dslContext.execute("""
                INSERT INTO ta_contract_hits (ta_analyses_id, ta_extracted_terms_id, contract_id,
                        nextgen_document_id, nextgen_document_paragraph_id, hits)
                SELECT a.id, e.id, cd.contract_id, cd.nextgen_document_id, p.id, sum(%s)
                FROM ta_analyses a
                CROSS JOIN LATERAL jsonb_array_elements(coalesce(a.contracts, '[]'::jsonb)) c
                CROSS JOIN LATERAL jsonb_array_elements(coalesce(c -> 'documents', '[]'::jsonb)) d
                JOIN contract_docs cd ON cd.contract_id = (c ->> 'id')::int
                        AND cd.nextgen_document_id = (d ->> 'documentId')::int
                JOIN nextgen_document_paragraph p ON p.nextgen_document_id = cd.nextgen_document_id
                JOIN ta_extracted_terms e ON e.ta_analyses_id = a.id
                CROSS JOIN LATERAL (SELECT e.term AS phrase
                        UNION SELECT s ->> 'synonym' FROM jsonb_array_elements(coalesce(e.synonyms, '[]'::jsonb)) s
                        WHERE strpos(lower(e.term), lower(s ->> 'synonym')) = 0
                            AND strpos(lower(s ->> 'synonym'), lower(e.term)) = 0) ph
                WHERE a.id = ? AND ph.phrase <> ''
                GROUP BY a.id, e.id, cd.contract_id, cd.nextgen_document_id, p.id
                HAVING sum(%s) > 0""".formatted(occurrences, occurrences), analysisId);
    }
}
