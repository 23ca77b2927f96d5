/*
 * Stores each contract as a contract row plus a contract_details_sam_gov row that points to it
 * through contract_id. All reads go through find(), which inner-joins the two tables, so a
 * contract without a details row is never returned, and every public method filters on the
 * workspace column. Archiving only stamps archived_at and archived_by. active() hides those
 * contracts from the lists and the summary, while findByWorkspaceIdAndId still returns them.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;

import com.calvitra.documentstore.db.tables.records.ContractDetailsSamGovRecord;
import com.calvitra.documentstore.db.tables.records.ContractRecord;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Contracts with their SAM.gov details; every call is scoped to a workspace. */
@Repository
@RequiredArgsConstructor
public class ContractDetailSamGovRepository {
    private final DSLContext dslContext;

    private List<ContractManagement> find(Condition condition) {
        // Ordered by name then id, so contracts with equal names keep a stable order.
        return dslContext.select(CONTRACT.asterisk(), CONTRACT_DETAILS_SAM_GOV.asterisk())
                .from(CONTRACT).join(CONTRACT_DETAILS_SAM_GOV).on(CONTRACT_DETAILS_SAM_GOV.CONTRACT_ID.eq(CONTRACT.ID))
                .where(condition)
                .orderBy(CONTRACT.NAME, CONTRACT.ID)
                .fetch(ContractDetailSamGovRepository::toContract);
    }

    private static ContractManagement toContract(Record r) {
        ContractManagement contract = new ContractManagement();
        // Both tables are selected with *, and into(table) takes each table's own columns, so
        // columns of the same name in the two tables do not mix.
        contract.setContractDTO(r.into(CONTRACT).into(ContractDTO.class));
        contract.setContractDetailsDTO(r.into(CONTRACT_DETAILS_SAM_GOV).into(ContractDetailsSamGovDTO.class));
        return contract;
    }

    private static Condition active(Integer workspaceId) {
        return CONTRACT.WORKSPACE_ID.eq(workspaceId).and(CONTRACT.ARCHIVED_AT.isNull());
    }

    public List<ContractManagement> findByWorkspaceId(Integer workspaceId) {
        return find(active(workspaceId));
    }

    /** The workspace's non-archived contracts with the given contract number. */
    public List<ContractManagement> findByWorkspaceIdAndContractId(Integer workspaceId, String contractId) {
        return find(active(workspaceId).and(CONTRACT.CONTRACT_ID.eq(contractId)));
    }

    /**
     * Matches the contract_id column, the contract number, not the row id; 42 is looked up as the
     * text 42.
     */
    public List<ContractManagement> findByWorkspaceIdAndContractId(Integer workspaceId, Integer contractId) {
        return findByWorkspaceIdAndContractId(workspaceId, String.valueOf(contractId));
    }

    /** The contract, archived or not; null when the workspace has no such contract. */
    public ContractManagement findByWorkspaceIdAndId(Integer workspaceId, Integer id) {
        return find(CONTRACT.WORKSPACE_ID.eq(workspaceId).and(CONTRACT.ID.eq(id))).stream().findFirst().orElse(null);
    }

    public List<ContractManagement> findArchivedByWorkspaceId(Integer workspaceId) {
        return find(CONTRACT.WORKSPACE_ID.eq(workspaceId).and(CONTRACT.ARCHIVED_AT.isNotNull()));
    }

    /** Name and content of the contract's document; empty when the workspace's contract has no such document. */
    public Map<String, byte[]> findByContractIdAndDocumentId(int contractId, int docId, int workspaceId) {
        Map<String, byte[]> docs = new LinkedHashMap<>();
        // The joins through contract_docs and contract make the document readable only through a
        // linked contract of that workspace; keys are document names, and the map keeps query
        // order.
        dslContext.select(NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.CONTENT)
                .from(NEXTGEN_DOCUMENT)
                .join(CONTRACT_DOCS).on(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                .where(CONTRACT.ID.eq(contractId).and(NEXTGEN_DOCUMENT.ID.eq(docId)).and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .forEach(r -> docs.put(r.value1(), r.value2()));
        return docs;
    }

    /** Stores the contract and its details; returns the new contract id. */
    public int insert(ContractManagement contract) {
        ContractRecord rec = dslContext.newRecord(CONTRACT, contract.getContractDTO());
        // Leaving ID out of the insert lets the database assign it; the contract is stored first
        // because its new id becomes the details row's contract_id.
        rec.changed(CONTRACT.ID, false);
        rec.store();
        ContractDetailsSamGovRecord details = dslContext.newRecord(CONTRACT_DETAILS_SAM_GOV, contract.getContractDetailsDTO());
        details.setContractId(rec.getId());
        details.store();
        return rec.getId();
    }

    public void update(ContractManagement contract) {
        ContractDTO dto = contract.getContractDTO();
        // The cast throws ClassCastException when the details object is not a
        // ContractDetailsSamGovDTO.
        ContractDetailsSamGovDTO details = (ContractDetailsSamGovDTO) contract.getContractDetailsDTO();
        // Only the name and contract number of the contract row change, and only when both id and
        // workspace match.
        int updated = dslContext.update(CONTRACT)
                .set(CONTRACT.NAME, dto.getName())
                .set(CONTRACT.CONTRACT_ID, dto.getContractId())
                .where(CONTRACT.ID.eq(dto.getId()).and(CONTRACT.WORKSPACE_ID.eq(dto.getWorkspaceId())))
                .execute();
        // Returning here leaves the details untouched when the contract is not in the given
        // workspace, so details cannot be rewritten through another workspace's id.
        if (updated == 0) {
            return;
        }
        ContractDetailsSamGovRecord rec = dslContext.newRecord(CONTRACT_DETAILS_SAM_GOV, details);
        rec.setContractId(dto.getId());
        // executeUpdate writes the record's values to the details row matched by its primary key.
        dslContext.executeUpdate(rec);
    }

    /**
     * A hard delete, unlike the soft delete of misc analyses; a wrong workspace deletes nothing
     * and raises no error.
     */
    public void delete(int workspaceId, int contractId) {
        dslContext.deleteFrom(CONTRACT).where(CONTRACT.ID.eq(contractId).and(CONTRACT.WORKSPACE_ID.eq(workspaceId))).execute();
    }

    public void archiveContract(int workspaceId, int contractId, String username) {
        // No archived_at filter, so archiving again overwrites the time and user.
        dslContext.update(CONTRACT)
                .set(CONTRACT.ARCHIVED_AT, LocalDateTime.now())
                .set(CONTRACT.ARCHIVED_BY, username)
                .where(CONTRACT.ID.eq(contractId).and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    public void unarchiveContract(int workspaceId, int contractId) {
        dslContext.update(CONTRACT)
                .setNull(CONTRACT.ARCHIVED_AT)
                .setNull(CONTRACT.ARCHIVED_BY)
                .where(CONTRACT.ID.eq(contractId).and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    /** Non-archived contracts: total, not started yet (start after today), ended (end before today), and the rest. */
    public ContractSummaryDTO summarizeByWorkspaceId(Integer workspaceId) {
        // today comes from the JVM's default time zone, and both bounds are strict, so a contract
        // starting or ending today counts as active.
        LocalDate today = LocalDate.now();
        Record r = dslContext.select(DSL.count(),
                        DSL.count().filterWhere(CONTRACT_DETAILS_SAM_GOV.CONTRACT_START_DATE.gt(today)),
                        DSL.count().filterWhere(CONTRACT_DETAILS_SAM_GOV.CONTRACT_END_DATE.lt(today)))
                .from(CONTRACT).join(CONTRACT_DETAILS_SAM_GOV).on(CONTRACT_DETAILS_SAM_GOV.CONTRACT_ID.eq(CONTRACT.ID))
                .where(active(workspaceId))
                .fetchOne();
        int total = r.get(0, Integer.class);
        int upcoming = r.get(1, Integer.class);
        int expired = r.get(2, Integer.class);
        // Active is what remains: 10 contracts with 3 upcoming and 2 expired give 5 active. Rows
        // with null dates match neither filter and land in active.
        return new ContractSummaryDTO(total, total - upcoming - expired, upcoming, expired);
    }
}
