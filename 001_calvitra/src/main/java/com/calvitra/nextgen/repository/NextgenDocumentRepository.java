/*
 * Reads and writes nextgen_document rows and scopes them to a workspace through four link tables:
 * opportunity_docs, proposal_docs, contract_docs and misc_analysis_docs, each joined to its owning
 * entity's workspace_id. The in* helpers build correlated EXISTS conditions on the outer
 * NEXTGEN_DOCUMENT row; single-document reads, locks and deletes combine these with the id test.
 * The listing methods instead union all four links into the derived table wd and filter it by
 * entity kind and id. A document linked more than once appears once per link in wd, and the
 * deletes here only issue DELETE on nextgen_document.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.utils.FileTypeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record7;
import org.jooq.SelectConditionStep;
import org.jooq.SortField;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Nextgen documents; a document belongs to a workspace through its opportunity, proposal or misc analysis. */
@Repository
@RequiredArgsConstructor
public class NextgenDocumentRepository {

    private final DSLContext dsl;

    /**
     * Returns null unless the document is linked to an opportunity, proposal, misc analysis or
     * contract of the workspace. EXISTS only tests for links, so a document linked twice still
     * gives one row.
     */
    public NextgenDocument findByIdAndWorkspace(final int id, final int workspaceId) {
        return dsl.selectFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id)
                        .and(inOpportunity(workspaceId).or(inProposal(workspaceId)).or(inMiscAnalysis(workspaceId)).or(inContract(workspaceId))))
                .fetchOneInto(NextgenDocument.class);
    }

    /**
     * Only a document linked to a proposal of the workspace is changed. Any other id updates
     * nothing, silently.
     */
    public void updateProposalDocumentLock(final int id, final boolean lock, final String username, final int workspaceId) {
        updateLock(id, lock, username, inProposal(workspaceId));
    }

    /**
     * Same as the proposal variant, but the link must be to an opportunity of the workspace.
     */
    public void updateOpportunityDocumentLock(final int id, final boolean lock, final String username, final int workspaceId) {
        updateLock(id, lock, username, inOpportunity(workspaceId));
    }

    /**
     * Sets the lock flag on every proposal-linked document last updated by username, with no
     * workspace filter, and leaves updated_by as it is.
     */
    public void updateAllProposalDocumentLocks(final String username, final boolean lock) {
        updateAllLocks(username, lock, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID), PROPOSAL_DOCS);
    }

    public void updateAllOpportunityDocumentLocks(final String username, final boolean lock) {
        updateAllLocks(username, lock, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID), OPPORTUNITY_DOCS);
    }

    /**
     * inWorkspace is a correlated EXISTS from one of the in* helpers. updated_by records who
     * changed the lock, and updateAllLocks later selects rows by it.
     */
    private void updateLock(final int id, final boolean lock, final String username, final Condition inWorkspace) {
        dsl.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, lock)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, username)
                .where(NEXTGEN_DOCUMENT.ID.eq(id).and(inWorkspace))
                .execute();
    }

    /**
     * link must compare a column of linkTable with NEXTGEN_DOCUMENT.ID so that the EXISTS subquery
     * is correlated with each updated row. A condition on another table would match every document
     * the user last updated.
     */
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
        // The join returns one row per link row, whereas the proposal lookup below removes
        // duplicates with selectDistinct.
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
        // selectDistinct collapses a document shared by several proposals of the same opportunity
        // into one row.
        return dsl.selectDistinct(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT).join(PROPOSAL_DOCS).on(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetchInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    /** Deletes the document; returns the number of rows deleted. */
    public int deleteNextgenDocument(final int id) {
        // No workspace scoping. Returns 0 for an unknown id.
        return dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
    }

    /**
     * Deletes only when the document is linked to an opportunity of the workspace; otherwise it
     * does nothing, without error.
     */
    public void deleteOpportunityNextgenDocumentByIdAndWorkspaceId(final int id, final int workspaceId) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id).and(inOpportunity(workspaceId))).execute();
    }

    /**
     * Same rule with a proposal of the workspace.
     */
    public void deleteProposalNextgenDocumentByIdAndWorkspaceId(final int id, final int workspaceId) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id).and(inProposal(workspaceId))).execute();
    }

    /**
     * Same rule with a misc analysis of the workspace.
     */
    public void deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(final int id, final int workspaceId) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id).and(inMiscAnalysis(workspaceId))).execute();
    }

    /**
     * No workspace scoping. An unknown id changes nothing.
     */
    public void updateName(final int id, final String name) {
        dsl.update(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
    }

    /**
     * Only ids linked to an opportunity or proposal of the workspace are deleted. Contract and
     * misc analysis documents in the list stay, and an empty list deletes nothing.
     */
    public void deleteNextgenDocumentsByIdsAndWorkspace(final int workspaceId, final List<Integer> ids) {
        dsl.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.in(ids).and(inOpportunity(workspaceId).or(inProposal(workspaceId))))
                .execute();
    }

    /**
     * Correlated EXISTS: NEXTGEN_DOCUMENT.ID refers to the outer query's row, so this condition
     * only works inside a query over nextgen_document. The three helpers below follow the same
     * pattern.
     */
    private static Condition inOpportunity(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(OPPORTUNITY_DOCS).join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))));
    }

    private static Condition inProposal(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(PROPOSAL_DOCS).join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))));
    }

    private static Condition inContract(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(CONTRACT_DOCS).join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(CONTRACT.WORKSPACE_ID.eq(workspaceId))));
    }

    /**
     * Lock for a document linked to a contract of the workspace.
     */
    public void updateContractDocumentLock(final int id, final boolean lock, final String username, final int workspaceId) {
        updateLock(id, lock, username, inContract(workspaceId));
    }

    /**
     * Same as the proposal variant, over contract links.
     */
    public void updateAllContractDocumentLocks(final String username, final boolean lock) {
        updateAllLocks(username, lock, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID), CONTRACT_DOCS);
    }

    private static Condition inMiscAnalysis(final int workspaceId) {
        return DSL.exists(DSL.selectOne().from(MISC_ANALYSIS_DOCS).join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))));
    }

    /**
     * Entity id and pattern go in as bind values, and nameLike is used as the LIKE pattern exactly
     * as given, so the caller supplies wildcards such as "%RFP%".
     */
    public Optional<NextgenDocument> getLatestOpportunityDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer opportunityId) {
        return latest("opportunity_docs l join opportunity e on e.id = l.opportunity_id and e.workspace_id = ?", "l.opportunity_id", nameLike,
                workspaceId, opportunityId);
    }

    /** The link table places the document; its contract must belong to the workspace. */
    public Optional<NextgenDocument> getLatestContractDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer contractId) {
        // Same query shape as the opportunity lookup, with the contract link and contract_id
        // column.
        return latest("contract_docs l join contract e on e.id = l.contract_id and e.workspace_id = ?", "l.contract_id", nameLike,
                workspaceId, contractId);
    }

    public Optional<NextgenDocument> getLatestProposalDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer proposalId) {
        return latest("proposal_docs l join proposal e on e.id = l.proposal_id and e.workspace_id = ?", "l.proposal_id", nameLike,
                workspaceId, proposalId);
    }

    public Optional<NextgenDocument> getLatestMiscAnalysisDocumentWithNameLikeFilter(final String nameLike, final Integer workspaceId, final Integer miscAnalysisId) {
        return latest("misc_analysis_docs l join misc_analysis e on e.id = l.misc_analysis_id and e.workspace_id = ?", "l.misc_analysis_id",
                nameLike, workspaceId, miscAnalysisId);
    }

    /**
     * link must alias the link table as l and the entity as e, and carry the workspace
     * placeholder. entityColumn names the link's entity id column.
     */
    private Optional<NextgenDocument> latest(final String link, final String entityColumn, final String nameLike, final Integer workspaceId,
                                             final Integer entityId) {
        // The join uses on 1 = 1 and puts the real document test in the where clause. Ordering by
        // id descending with limit 1 picks the highest id as the latest document.
        final String sql = "select d.* from nextgen_document d join " + link + " on 1 = 1 where l.nextgen_document_id = d.id and "
                + entityColumn + " = ? and d.name like ? order by d.id desc limit 1";
        // Bind values follow placeholder order: workspace, entity id, then name pattern. For
        // example, opportunity 7 in workspace 3 with "%SOW%" binds 3, 7, "%SOW%".
        final Object[] args = workspaceId == null ? new Object[]{entityId, nameLike} : new Object[]{workspaceId, entityId, nameLike};
        // A matching row maps by column name into the generated NextgenDocument POJO.
        return dsl.fetchOptional(sql, args).map(r -> r.into(NextgenDocument.class));
    }

    /** The document as the web layer shows it, when an opportunity, proposal or misc analysis of the workspace holds it. */
    public Optional<com.calvitra.nextgen.dto.NextgenDocument> findDocumentInWorkspace(final int workspaceId, final int id) {
        // Contract links are not tested here, so a document held only by a contract yields empty,
        // unlike findByIdAndWorkspace.
        return dsl.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id).and(inOpportunity(workspaceId).or(inProposal(workspaceId)).or(inMiscAnalysis(workspaceId))))
                .fetchOptionalInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    // Shredding and acronym reports.

    /** The document row; an unknown id is 404 Not Found. */
    public NextgenDocument fetchNextgenDocument(final int id) {
        // No workspace scoping. A missing row becomes an OpportunityApiException with NOT_FOUND
        // instead of null.
        final NextgenDocument document = dsl.selectFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id)).fetchOneInto(NextgenDocument.class);
        if (document == null) {
            throw new com.calvitra.nextgen.exception.OpportunityApiException("Document not found: " + id,
                    org.springframework.http.HttpStatus.NOT_FOUND);
        }
        return document;
    }

    /** The document as the web layer shows it, with its analysis. */
    public com.calvitra.nextgen.dto.NextgenDocument fetchNextgenDocumentAsDto(final int id) throws java.sql.SQLException {
        // Reuses fetchNextgenDocument, so an unknown id raises the same not-found exception.
        final NextgenDocument document = fetchNextgenDocument(id);
        // file_type must hold a DocType constant name, since valueOf throws on any other text. A
        // NULL file type stays null.
        return com.calvitra.nextgen.dto.NextgenDocument.builder().id(document.getId()).name(document.getName())
                .type(document.getType()).source(document.getSource())
                .fileType(document.getFileType() == null ? null : com.calvitra.utils.FileTypeUtils.DocType.valueOf(document.getFileType()))
                .analysis(document.getAnalysis()).build();
    }

    /**
     * The two extra columns wd adds: origin holds the EntityTypeEnum name of the link, and
     * origin_id holds the linked entity's id.
     */
    private static final Field<String> ORIGIN = DSL.field(DSL.name("origin"), String.class);
    private static final Field<Integer> ORIGIN_ID = DSL.field(DSL.name("origin_id"), Integer.class);
    /**
     * Maps API sort names to wd column names, so only these fixed identifiers reach ORDER BY. For
     * example, fileType sorts on file_type.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of("id", "id", "name", "name", "type", "type", "source", "source",
            "fileType", "file_type", "origin", "origin");

    /** The workspace's documents of every kind of entity, one row per link, each tagged with its entity kind and id. */
    private Table<Record7<Integer, String, String, String, String, String, Integer>> workspaceDocuments(final int workspaceId) {
        // UNION ALL keeps duplicates, so a document linked to two entities gives two rows with
        // different origin values. The four branches share one column layout, which the union
        // requires.
        return linked(workspaceId, EntityTypeEnum.OPPORTUNITY, OPPORTUNITY_DOCS, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, OPPORTUNITY_DOCS.OPPORTUNITY_ID,
                OPPORTUNITY, OPPORTUNITY.ID, OPPORTUNITY.WORKSPACE_ID)
                .unionAll(linked(workspaceId, EntityTypeEnum.PROPOSAL, PROPOSAL_DOCS, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID, PROPOSAL_DOCS.PROPOSAL_ID,
                        PROPOSAL, PROPOSAL.ID, PROPOSAL.WORKSPACE_ID))
                .unionAll(linked(workspaceId, EntityTypeEnum.CONTRACT, CONTRACT_DOCS, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID, CONTRACT_DOCS.CONTRACT_ID,
                        CONTRACT, CONTRACT.ID, CONTRACT.WORKSPACE_ID))
                .unionAll(linked(workspaceId, EntityTypeEnum.MISC_ANALYSIS, MISC_ANALYSIS_DOCS, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID,
                        MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS, MISC_ANALYSIS.ID, MISC_ANALYSIS.WORKSPACE_ID))
                .asTable("wd");
    }

    private SelectConditionStep<Record7<Integer, String, String, String, String, String, Integer>> linked(
            final int workspaceId, final EntityTypeEnum origin, final Table<?> link, final TableField<?, Integer> linkDocument,
            final TableField<?, Integer> linkEntity, final Table<?> entity, final TableField<?, Integer> entityId,
            final TableField<?, Integer> entityWorkspace) {
        // The origin name is a bind value aliased as origin, and the link's entity column becomes
        // origin_id. Every branch yields id, name, type, source, file_type, origin, origin_id in
        // that order.
        return dsl.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE,
                        DSL.val(origin.name()).as(ORIGIN), linkEntity.as(ORIGIN_ID))
                .from(NEXTGEN_DOCUMENT).join(link).on(linkDocument.eq(NEXTGEN_DOCUMENT.ID))
                .join(entity).on(entityId.eq(linkEntity))
                .where(entityWorkspace.eq(workspaceId));
    }

    /**
     * One page of the workspace's documents whose name contains search (any case), optionally of one
     * entity kind and id, sorted by sortColumn (id, name, type, source, fileType or origin; name otherwise).
     */
    public List<com.calvitra.nextgen.dto.NextgenDocument> findWorkspaceDocumentsPageable(final int workspaceId, final String search,
                                                                                       final int pageNumber, final int pageSize,
                                                                                       final String sortColumn, final String sortOrder,
                                                                                       final EntityTypeEnum entityType, final Integer entityId) {
        // Builds a fresh wd subquery for this workspace. Fields are then read through docs.field
        // so that they refer to wd rather than nextgen_document.
        final Table<?> docs = workspaceDocuments(workspaceId);
        Condition where = DSL.noCondition();
        // A null or blank search adds no condition, so every name matches.
        if (search != null && !search.isBlank()) {
            where = where.and(docs.field(NEXTGEN_DOCUMENT.NAME).containsIgnoreCase(search));
        }
        if (entityType != null) {
            where = where.and(docs.field(ORIGIN).eq(entityType.name()));
        }
        // entityId is tested against origin_id without the kind. An id given alone can therefore
        // match entities of several kinds that share that number.
        if (entityId != null) {
            where = where.and(docs.field(ORIGIN_ID).eq(entityId));
        }
        // sortColumn is mapped through SORT_COLUMNS and qualified as a wd column, and a null or
        // unknown value falls back to name. Any sortOrder other than DESC, ignoring case, sorts
        // ascending.
        final Field<Object> sortField = DSL.field(DSL.name("wd", sortColumn == null ? "name" : SORT_COLUMNS.getOrDefault(sortColumn, "name")));
        final SortField<Object> sort = "DESC".equalsIgnoreCase(sortOrder) ? sortField.desc() : sortField.asc();
        // id breaks ties so pages stay stable when sort values repeat. The offset is page times
        // size, with negative pages treated as 0: page 2 of size 20 skips 40 rows and returns rows
        // 41 to 60.
        return dsl.select(docs.fields()).from(docs).where(where)
                .orderBy(sort, docs.field(NEXTGEN_DOCUMENT.ID).asc())
                .limit(pageSize).offset(Math.max(pageNumber, 0) * pageSize)
                .fetchInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    /**
     * Uses the same wd table narrowed to one entity kind and, when entityId is given, one entity.
     * Only the five document columns are selected, and a document linked to two matching entities
     * appears twice.
     */
    private List<com.calvitra.nextgen.dto.NextgenDocument> findAllOfOrigin(final int workspaceId, final EntityTypeEnum origin,
                                                                           final Integer entityId) {
        final Table<?> docs = workspaceDocuments(workspaceId);
        Condition where = docs.field(ORIGIN).eq(origin.name());
        if (entityId != null) {
            where = where.and(docs.field(ORIGIN_ID).eq(entityId));
        }
        return dsl.select(docs.field(NEXTGEN_DOCUMENT.ID), docs.field(NEXTGEN_DOCUMENT.NAME), docs.field(NEXTGEN_DOCUMENT.TYPE),
                        docs.field(NEXTGEN_DOCUMENT.SOURCE), docs.field(NEXTGEN_DOCUMENT.FILE_TYPE))
                .from(docs).where(where).orderBy(docs.field(NEXTGEN_DOCUMENT.ID))
                .fetchInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }

    /**
     * Every opportunity-linked document of the workspace, across all its opportunities. The three
     * methods below do the same for their entity kinds.
     */
    public List<com.calvitra.nextgen.dto.NextgenDocument> findAllOpportunityDocumentsByWorkspace(final int workspaceId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.OPPORTUNITY, null);
    }

    public List<com.calvitra.nextgen.dto.NextgenDocument> findAllProposalDocumentsByWorkspace(final int workspaceId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.PROPOSAL, null);
    }

    public List<com.calvitra.nextgen.dto.NextgenDocument> findAllContractDocumentsByWorkspace(final int workspaceId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.CONTRACT, null);
    }

    public List<com.calvitra.nextgen.dto.NextgenDocument> findAllMiscAnalysisDocumentsByWorkspace(final int workspaceId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.MISC_ANALYSIS, null);
    }

    /**
     * A contract id from another workspace gives an empty list, since wd only holds this
     * workspace's links.
     */
    public List<com.calvitra.nextgen.dto.NextgenDocument> findContractDocumentByWorkspaceAndContractId(final int workspaceId, final int contractId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.CONTRACT, contractId);
    }

    public List<com.calvitra.nextgen.dto.NextgenDocument> findMiscAnalysisDocumentsByWorkspaceAndMiscAnalysisId(final int workspaceId,
                                                                                                            final int miscAnalysisId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.MISC_ANALYSIS, miscAnalysisId);
    }

    public List<com.calvitra.nextgen.dto.NextgenDocument> findProposalDocumentsByWorkspaceAndProposalId(final int workspaceId, final int proposalId) {
        return findAllOfOrigin(workspaceId, EntityTypeEnum.PROPOSAL, proposalId);
    }

    /** Whether the document exists and has stored content. */
    public boolean hasContent(final int id) {
        // False both for an unknown id and for a document whose content column is NULL.
        return dsl.fetchExists(NEXTGEN_DOCUMENT, NEXTGEN_DOCUMENT.ID.eq(id).and(NEXTGEN_DOCUMENT.CONTENT.isNotNull()));
    }

    /** The documents of the workspace's opportunity with that stored file type. */
    public List<NextgenDocument> getDocumentsByEntityAndType(final int workspaceId, final int opportunityId, final FileTypeUtils.DocType fileType) {
        // Compares with the DocType constant name, the same text createSaveNewNextgenDocument
        // stores.
        return opportunityDocuments(workspaceId, opportunityId, NEXTGEN_DOCUMENT.FILE_TYPE.eq(fileType.name()));
    }

    /** The documents of the workspace's opportunity that are not Excel workbooks. */
    public List<NextgenDocument> getDocumentsByEntityAndNotExcel(final int workspaceId, final int opportunityId) {
        // NULL file types are included explicitly, because ne alone is not true for NULL in SQL.
        return opportunityDocuments(workspaceId, opportunityId,
                NEXTGEN_DOCUMENT.FILE_TYPE.isNull().or(NEXTGEN_DOCUMENT.FILE_TYPE.ne(FileTypeUtils.DocType.Excel.name())));
    }

    /**
     * Only five columns are selected, so the other POJO fields, such as content and analysis, stay
     * null.
     */
    private List<NextgenDocument> opportunityDocuments(final int workspaceId, final int opportunityId, final Condition condition) {
        return dsl.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT).join(OPPORTUNITY_DOCS).on(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)).and(condition))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetchInto(NextgenDocument.class);
    }

    /** Copies the stored content to file; a document without content leaves the file empty. */
    public void streamDocumentContentToFile(final int id, final File file) throws IOException {
        // Loads the whole content into memory before writing. An unknown id and a NULL content are
        // both treated as no content.
        final byte[] content = dsl.select(NEXTGEN_DOCUMENT.CONTENT).from(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id))
                .fetchOptional(NEXTGEN_DOCUMENT.CONTENT).orElse(null);
        if (content == null) {
            // Files.write creates the file or truncates an existing one, so the file exists and is
            // empty afterwards.
            Files.write(file.toPath(), new byte[0]);
            return;
        }
        try (InputStream in = new java.io.ByteArrayInputStream(content)) {
            // REPLACE_EXISTING lets the copy overwrite a file the caller has already created.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Stores a new document with its content; returns the stored row. */
    public NextgenDocument createSaveNewNextgenDocument(final String username, final String title, final byte[] content,
                                                       final com.calvitra.queue.domain.enums.FileSourceEnum source,
                                                       final FileTypeUtils.DocType fileType) {
        // source and fileType are stored by enum name and must not be null. locked starts false,
        // and the creation date comes from this JVM's clock. The new row has no link yet, so the
        // workspace-scoped reads above cannot see it until a link row is added.
        return dsl.insertInto(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.NAME, title)
                .set(NEXTGEN_DOCUMENT.SOURCE, source.name())
                .set(NEXTGEN_DOCUMENT.FILE_TYPE, fileType.name())
                .set(NEXTGEN_DOCUMENT.CONTENT, content)
                .set(NEXTGEN_DOCUMENT.CREATED_BY, username)
                .set(NEXTGEN_DOCUMENT.CREATION_DATE, java.time.LocalDateTime.now())
                .set(NEXTGEN_DOCUMENT.LOCKED, false)
                .returning()
                .fetchOne()
                .into(NextgenDocument.class);
    }

    public Optional<NextgenDocument> findById(final int id) {
        // No workspace scoping. Empty when no row has the id.
        return dsl.selectFrom(NEXTGEN_DOCUMENT).where(NEXTGEN_DOCUMENT.ID.eq(id)).fetchOptionalInto(NextgenDocument.class);
    }

    /** Renames the document and replaces its content; returns the updated row. */
    public NextgenDocument updateNameAndContent(final int id, final String name, final byte[] content) {
        // An unknown id updates nothing, and the re-read below then throws the not-found
        // exception.
        dsl.update(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.NAME, name).set(NEXTGEN_DOCUMENT.CONTENT, content)
                .where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
        return fetchNextgenDocument(id);
    }

    /** Stores the document's analysis (DocumentAnalysis JSON) and word count. */
    public void updateAnalysis(final int id, final String analysis, final int wordCount) {
        // JSONB.valueOf only wraps the text, so analysis must already be JSON for the jsonb
        // column.
        dsl.update(NEXTGEN_DOCUMENT).set(NEXTGEN_DOCUMENT.ANALYSIS, org.jooq.JSONB.valueOf(analysis)).set(NEXTGEN_DOCUMENT.WORD_COUNT, wordCount)
                .where(NEXTGEN_DOCUMENT.ID.eq(id)).execute();
    }

    /**
     * Lock for a document linked to a misc analysis of the workspace.
     */
    public void updateMiscAnalysisDocumentLock(final int id, final boolean lock, final String username, final int workspaceId) {
        updateLock(id, lock, username, inMiscAnalysis(workspaceId));
    }

    /**
     * Same as the proposal variant, over misc analysis links.
     */
    public void updateAllMiscAnalysisDocumentLocks(final String username, final boolean lock) {
        updateAllLocks(username, lock, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID), MISC_ANALYSIS_DOCS);
    }

    /** The documents of the workspace's entity of that kind. */
    public List<com.calvitra.nextgen.dto.NextgenDocument> findDocumentsOfEntity(final int workspaceId, final EntityTypeEnum entityType,
                                                                              final int entityId) {
        // Any entity kind works here, since findAllOfOrigin filters wd on entityType.name().
        return findAllOfOrigin(workspaceId, entityType, entityId);
    }
}
