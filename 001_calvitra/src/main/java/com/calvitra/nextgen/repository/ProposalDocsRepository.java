package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Links between proposals and nextgen documents. */
@Repository
@RequiredArgsConstructor
public class ProposalDocsRepository {
    private final DSLContext dslContext;

    public void createProposalDocumentLink(int proposalId, int nextgenDocumentId) {
        dslContext.insertInto(PROPOSAL_DOCS, PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(proposalId, nextgenDocumentId).onConflictDoNothing().execute();
    }

    /** Documents of the workspace's proposal that are not also documents of an opportunity. */
    public List<Integer> fetchProposalOnlyDocumentIds(int workspaceId, int proposalId) {
        return dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID).from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.ID.eq(proposalId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .and(DSL.notExists(DSL.selectOne().from(OPPORTUNITY_DOCS)
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))))
                .fetchInto(Integer.class);
    }
}
