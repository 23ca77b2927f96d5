package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Nextgen documents; a document belongs to a workspace through its opportunity, proposal or misc analysis. */
@Repository
@RequiredArgsConstructor
public class NextgenDocumentRepository {

    private final DSLContext dsl;

    public NextgenDocument findByIdAndWorkspace(final int id, final int workspaceId) {
        return dsl.selectFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id)
                        .and(inOpportunity(workspaceId).or(inProposal(workspaceId)).or(inMiscAnalysis(workspaceId))))
                .fetchOneInto(NextgenDocument.class);
    }

    public void updateProposalDocumentLock(final int id, final boolean lock, final String username, final int workspaceId) {
        updateLock(id, lock, username, inProposal(workspaceId));
    }

    public void updateOpportunityDocumentLock(final int id, final boolean lock, final String username, final int workspaceId) {
        updateLock(id, lock, username, inOpportunity(workspaceId));
    }

    public void updateAllProposalDocumentLocks(final String username, final boolean lock) {
        updateAllLocks(username, lock, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID), PROPOSAL_DOCS);
    }

    public void updateAllOpportunityDocumentLocks(final String username, final boolean lock) {
        updateAllLocks(username, lock, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID), OPPORTUNITY_DOCS);
    }

    private void updateLock(final int id, final boolean lock, final String username, final Condition inWorkspace) {
        dsl.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, lock)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, username)
                .where(NEXTGEN_DOCUMENT.ID.eq(id).and(inWorkspace))
                .execute();
    }

    private void updateAllLocks(final String username, final boolean lock, final Condition link,
                                final org.jooq.Table<?> linkTable) {
        dsl.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, lock)
                .where(NEXTGEN_DOCUMENT.UPDATED_BY.eq(username)
                        .and(DSL.exists(DSL.selectOne().from(linkTable).where(link))))
                .execute();
    }

    /** The documents of the workspace's opportunity. */
    public List<com.calvitra.nextgen.dto.NextgenDocument> findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(final int workspaceId,
                                                                                                         final int opportunityId) {
        return dsl.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT).join(OPPORTUNITY_DOCS).on(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetchInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    /** The documents of the proposals of the workspace's opportunity. */
    public List<com.calvitra.nextgen.dto.NextgenDocument> findProposalDocumentsByWorkspaceAndOpportunityId(final int workspaceId,
                                                                                                   final int opportunityId) {
        return dsl.selectDistinct(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT).join(PROPOSAL_DOCS).on(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetchInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    /** Deletes the document; returns the number of rows deleted. */
    public int deleteNextgenDocument(final int id) {
        return dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
    }

    public void deleteOpportunityNextgenDocumentByIdAndWorkspaceId(final int id, final int workspaceId) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id).and(inOpportunity(workspaceId))).execute();
    }

    public void deleteProposalNextgenDocumentByIdAndWorkspaceId(final int id, final int workspaceId) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id).and(inProposal(workspaceId))).execute();
    }

    public void deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(final int id, final int workspaceId) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id).and(inMiscAnalysis(workspaceId))).execute();
    }

    public void updateName(final int id, final String name) {
        dsl.update(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
    }

    public void deleteNextgenDocumentsByIdsAndWorkspace(final int workspaceId, final List<Integer> ids) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.in(ids).and(inOpportunity(workspaceId).or(inProposal(workspaceId))))
                .execute();
    }

    private static Condition inOpportunity(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(OPPORTUNITY_DOCS).join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))));
    }

    private static Condition inProposal(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(PROPOSAL_DOCS).join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))));
    }

    private static Condition inMiscAnalysis(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(MISC_ANALYSIS_DOCS).join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))));
    }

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

    /** The document as the web layer shows it, when an opportunity, proposal or misc analysis of the workspace holds it. */
    public Optional<com.calvitra.nextgen.dto.NextgenDocument> findDocumentInWorkspace(final int workspaceId, final int id) {
        return dsl.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id).and(inOpportunity(workspaceId).or(inProposal(workspaceId)).or(inMiscAnalysis(workspaceId))))
                .fetchOptionalInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    // Shredding and acronym reports.

    /** The document row; an unknown id is 404 Not Found. */
    public NextgenDocument fetchNextgenDocument(final int id) {
        final NextgenDocument document = dsl.selectFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id)).fetchOneInto(NextgenDocument.class);
        if (document == null) {
            throw new com.calvitra.nextgen.exception.OpportunityApiException("Document not found: " + id,
                    org.springframework.http.HttpStatus.NOT_FOUND);
        }
        return document;
    }

    /** The document as the web layer shows it, with its analysis. */
    public com.calvitra.nextgen.dto.NextgenDocument fetchNextgenDocumentAsDto(final int id) throws java.sql.SQLException {
        final NextgenDocument document = fetchNextgenDocument(id);
        return com.calvitra.nextgen.dto.NextgenDocument.builder().id(document.getId()).name(document.getName())
                .type(document.getType()).source(document.getSource())
                .fileType(document.getFileType() == null ? null : com.calvitra.utils.FileTypeUtils.DocType.valueOf(document.getFileType()))
                .analysis(document.getAnalysis()).build();
    }

    /** Writes the document's stored content (empty when it has none) to the file. */
    public void streamDocumentContentToFile(final int id, final java.io.File file) throws java.io.IOException {
        final byte[] content = dsl.select(NEXTGEN_DOCUMENT.CONTENT).from(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id))
                .fetchOne(NEXTGEN_DOCUMENT.CONTENT);
        java.nio.file.Files.write(file.toPath(), content == null ? new byte[0] : content);
    }
}
