package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Documents of the nextgen entities (opportunities, contracts, proposals, miscellaneous analyses). */
@Repository
@RequiredArgsConstructor
public class NextgenDocumentRepository {

    private final DSLContext dsl;

    public Optional<NextgenDocument> getLatestOpportunityDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer opportunityId) {
        return latest("opportunity_docs l join opportunity e on e.id = l.opportunity_id and e.workspace_id = ?", "l.opportunity_id", nameLike,
                workspaceId, opportunityId);
    }

    /** Contracts have no table of their own here; the link table alone places the document. */
    public Optional<NextgenDocument> getLatestContractDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer contractId) {
        return latest("contract_docs l", "l.contract_id", nameLike, null, contractId);
    }

    public Optional<NextgenDocument> getLatestProposalDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer proposalId) {
        return latest("proposal_docs l join proposal e on e.id = l.proposal_id and e.workspace_id = ?", "l.proposal_id", nameLike,
                workspaceId, proposalId);
    }

    public Optional<NextgenDocument> getLatestMiscAnalysisDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer miscAnalysisId) {
        return latest("misc_analysis_docs l join misc_analysis e on e.id = l.misc_analysis_id and e.workspace_id = ?", "l.misc_analysis_id",
                nameLike, workspaceId, miscAnalysisId);
    }

    private Optional<NextgenDocument> latest(final String link, final String entityColumn, final String nameLike, final Integer workspaceId,
                                             final Integer entityId) {
        final String sql = "select d.* from nextgen_document d join " + link + " on 1 = 1 where l.nextgen_document_id = d.id and "
                + entityColumn + " = ? and d.name like ? order by d.id desc limit 1";
        final Object[] args = workspaceId == null ? new Object[]{entityId, nameLike} : new Object[]{workspaceId, entityId, nameLike};
        return dsl.fetchOptional(sql, args).map(r -> r.into(NextgenDocument.class));
    }
}
