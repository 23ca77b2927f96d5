/*
 * Manages the proposal_docs links between proposals and nextgen document ids and answers which
 * documents a proposal can see. Reads and the guarded insert check the workspace by joining to
 * PROPOSAL or OPPORTUNITY. The plain link insert does no workspace check. The combined lookup
 * unions a proposal's documents with its opportunity's documents.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Links between proposals and nextgen documents. */
@Repository
@RequiredArgsConstructor
public class ProposalDocsRepository {
    private final DSLContext dslContext;

    /**
     * Relinking an existing pair is a no-op. This method checks no workspace;
     * createSaveNewProposalDocs adds that check.
     */
    public void createProposalDocumentLink(int proposalId, int nextgenDocumentId) {
        dslContext.insertInto(PROPOSAL_DOCS, PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(proposalId, nextgenDocumentId).onConflictDoNothing().execute();
    }

    /** Documents of the workspace's proposal that are not also documents of an opportunity. */
    public List<Integer> fetchProposalOnlyDocumentIds(int workspaceId, int proposalId) {
        // A document linked to any opportunity, of any workspace, is excluded, not only one linked
        // to this proposal's opportunity.
        return dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID).from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .and(DSL.notExists(DSL.selectOne().from(OPPORTUNITY_DOCS)
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))))
                .fetchInto(Integer.class);
    }

    /** Links the document to the workspace's proposal. */
    public void createSaveNewProposalDocs(int workspaceId, int proposalId, int nextgenDocumentId) {
        // When the proposal is not in the workspace, nothing is linked and nothing signals it. The
        // check and the insert are separate statements.
        if (dslContext.fetchExists(PROPOSAL, PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))) {
            createProposalDocumentLink(proposalId, nextgenDocumentId);
        }
    }

    /** The documents of the workspace's proposal. */
    public List<Integer> fetchNextgenDocumentIdsByProposalId(int workspaceId, int proposalId) {
        // Ascending by document id; empty when the proposal is not in the workspace.
        return dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID).from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                .fetchInto(Integer.class);
    }

    /** The documents of the workspace's proposal and of the opportunity it was started from. */
    public List<Integer> findDocumentIdsByProposalIdAndOpportunityId(int workspaceId, int proposalId, int opportunityId) {
        // Each half checks the workspace on its own. The opportunity is not checked to be the
        // proposal's own. UNION drops duplicates, so a document linked to both appears once, and
        // the result has no set order.
        return dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.as("id")).from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .union(DSL.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.as("id")).from(OPPORTUNITY_DOCS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))))
                .fetchInto(Integer.class);
    }

    public boolean documentIdExistsForProposalIdAndOpportunityId(int workspaceId, int proposalId, int opportunityId, int documentId) {
        // Loads the full list and tests membership in memory; the int is boxed to Integer for
        // contains.
        return findDocumentIdsByProposalIdAndOpportunityId(workspaceId, proposalId, opportunityId).contains(documentId);
    }

    /** The workspace's proposal the document belongs to, if any. */
    public Optional<Integer> findProposalIdByDocumentId(int workspaceId, int documentId) {
        // With no orderBy, a document linked to several proposals of the workspace yields any one
        // of them.
        return dslContext.select(PROPOSAL_DOCS.PROPOSAL_ID).from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .limit(1).fetchOptional(PROPOSAL_DOCS.PROPOSAL_ID);
    }
}
