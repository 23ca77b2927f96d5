/*
 * Maintains the link rows between opportunities and documents in OPPORTUNITY_DOCS. Most operations
 * are jOOQ queries, while whole POJOs are inserted through a generated DAO. Both run on the
 * configuration of the same injected DSLContext.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.OpportunityDocs.OPPORTUNITY_DOCS;

import com.calvitra.documentstore.db.tables.OpportunityDocs;
import com.calvitra.documentstore.db.tables.daos.OpportunityDocsDao;

import java.util.List;
import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OpportunityDocsRepository {
    private final DSLContext dslContext;
    private final OpportunityDocsDao dao;

    @Autowired
    public OpportunityDocsRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
        // The DAO is built from the context's configuration instead of being injected, so it
        // shares that context's connection and settings.
        this.dao = new OpportunityDocsDao(this.dslContext.configuration());
    }

    public void createSaveNewOpportunityDocs(int opportunityId, int nextgenDocumentId) {
        // Inserts one link row holding only the two ids; it does not look for an existing pair,
        // which documentIdExistsForOpportunityId can answer beforehand.
        dslContext.insertInto(OPPORTUNITY_DOCS,
                        OPPORTUNITY_DOCS.OPPORTUNITY_ID,
                        OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(
                        opportunityId,
                        nextgenDocumentId)
                .execute();
    }

    public List<Integer> findDocumentIdsByOpportunityId(int opportunityId) {
        // Returns an empty list when the opportunity has no linked documents.
        return dslContext.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(OPPORTUNITY_DOCS)
                .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(opportunityId))
                .fetch(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    public boolean documentIdExistsForOpportunityId(int opportunityId, int nextgenDocumentId) {
        // fetchExists wraps the select in an EXISTS query, so only a boolean comes back, not the
        // rows.
        return dslContext.fetchExists(
                dslContext.selectFrom(OPPORTUNITY_DOCS)
                        .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(opportunityId)
                                .and(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId)))
        );
    }

    public Optional<Integer> findOpportunityIdByDocumentId(int documentId) {
        // Empty when the document has no link; fetchOptional throws if the document is linked to
        // more than one opportunity.
        return dslContext
                .select(OpportunityDocs.OPPORTUNITY_DOCS.OPPORTUNITY_ID)
                .from(OpportunityDocs.OPPORTUNITY_DOCS)
                .where(OpportunityDocs.OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .fetchOptional(OpportunityDocs.OPPORTUNITY_DOCS.OPPORTUNITY_ID);
    }

    public void insert(com.calvitra.documentstore.db.tables.pojos.OpportunityDocs opportunityDocs) {
        dao.insert(opportunityDocs);
    }
}
