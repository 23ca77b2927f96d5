/*
 * Reads and writes the contract_docs link rows between contracts and nextgen documents; only the
 * read is scoped to a workspace.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;

import com.calvitra.documentstore.db.tables.pojos.ContractDocs;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Links of nextgen documents to contracts. */
@Repository
@RequiredArgsConstructor
public class ContractDocsRepository {
    private final DSLContext dslContext;

    /** The document links of the workspace's contract. */
    public List<ContractDocs> findByContractId(int workspaceId, int contractId) {
        // The join to contract limits links to the workspace's contract; another workspace's
        // contract yields an empty list.
        return dslContext.select(CONTRACT_DOCS.fields()).from(CONTRACT_DOCS)
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT_DOCS.CONTRACT_ID.eq(contractId).and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .fetchInto(ContractDocs.class);
    }

    public void insert(ContractDocs contractDocs) {
        // Plain insert with no conflict clause, unlike createSaveNewContractDocs, and no workspace
        // check.
        dslContext.newRecord(CONTRACT_DOCS, contractDocs).store();
    }

    public void createSaveNewContractDocs(int contractId, int nextgenDocumentId) {
        // A pair already held by a unique constraint is skipped silently.
        dslContext.insertInto(CONTRACT_DOCS, CONTRACT_DOCS.CONTRACT_ID, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(contractId, nextgenDocumentId).onConflictDoNothing().execute();
    }
}
