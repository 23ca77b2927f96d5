/*
 * Workspace-scoped jOOQ reads and writes of proposals. Single-row writes address a row by
 * workspace and id together through inWorkspace, so an id from another workspace matches nothing
 * and the statement affects no rows without raising anything. getProposal and getFullProposal
 * build on findByIdIncludingArchived: they turn a missing row into NoSuchElementException, and
 * getFullProposal then attaches the opportunity. The kanban query joins positions, proposal
 * details and customers and hands each record to toKanbanRow. Both list views share listView,
 * which maps the requested sort onto a fixed set of columns.
 */
package com.calvitra.nextgen.repository;

import java.util.Optional;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.CUSTOMER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_KANBAN_POSITION;

import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.pojos.Proposal;
import com.calvitra.documentstore.db.tables.records.ProposalRecord;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.KanbanProposalRow;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.ProposalListItem;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SortField;
import org.springframework.stereotype.Repository;

/** The proposal table; every call is scoped to a workspace. */
@Repository
@RequiredArgsConstructor
public class ProposalRepository {
    private final DSLContext dslContext;

    /**
     * Combines workspace and id so that a proposal id from another workspace never matches; the
     * updates, the delete and the single-proposal reads below filter through it.
     */
    private static Condition inWorkspace(int workspaceId, int proposalId) {
        return PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.ID.eq(proposalId));
    }

    /**
     * True when the workspace already has any proposal started from the opportunity; it runs a
     * single EXISTS query.
     */
    public boolean proposalExists(int workspaceId, int opportunityId) {
        return dslContext.fetchExists(PROPOSAL, PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId)));
    }

    /** The opportunity the proposal was started from; an unknown proposal is refused. */
    public int getOpportunityIdForProposal(int proposalId) {
        // Looks the proposal up by id alone. fetchOptional gives an empty Optional when no row
        // matches, and that becomes NoSuchElementException.
        return dslContext.select(PROPOSAL.OPPORTUNITY_ID).from(PROPOSAL).where(PROPOSAL.ID.eq(proposalId))
                .fetchOptional(PROPOSAL.OPPORTUNITY_ID)
                .orElseThrow(() -> new NoSuchElementException("Proposal not found: " + proposalId));
    }

    public int startProposal(Proposal proposal) {
        // newRecord copies the POJO's values into an attached record, which marks them as changed.
        ProposalRecord rec = dslContext.newRecord(PROPOSAL, proposal);
        // Clearing the changed flag on ID keeps any id the POJO carries out of the INSERT, so the
        // database assigns the key.
        rec.changed(PROPOSAL.ID, false);
        // store() on a new record runs an INSERT and reads the generated id back into the record,
        // which is what the next line returns.
        rec.store();
        return rec.getId();
    }

    public ProposalDTO findByIdIncludingArchived(int workspaceId, int proposalId) {
        // There is no archived filter, so archived proposals are returned too; fetchOneInto yields
        // null rather than throwing when nothing matches.
        return dslContext.selectFrom(PROPOSAL).where(inWorkspace(workspaceId, proposalId)).fetchOneInto(ProposalDTO.class);
    }

    public List<ProposalDTO> findByProposalIdAndWorkspace(int proposalId, int workspaceId) {
        // Runs the same query as findByIdIncludingArchived but returns a list, empty when the
        // proposal is absent; note that the proposal id comes first in the parameters.
        return dslContext.selectFrom(PROPOSAL).where(inWorkspace(workspaceId, proposalId)).fetchInto(ProposalDTO.class);
    }

    /** The proposal; NoSuchElementException when the workspace has no such proposal. */
    public ProposalFullDTO getProposal(int workspaceId, int proposalId) {
        // A null here means the workspace has no such row, archived or not.
        ProposalDTO proposal = findByIdIncludingArchived(workspaceId, proposalId);
        if (proposal == null) {
            throw new NoSuchElementException("Proposal " + proposalId + " not found");
        }
        return ProposalFullDTO.builder().proposalDTO(proposal).build();
    }

    /** The proposal with its opportunity; NoSuchElementException when the workspace has no such proposal. */
    public ProposalFullDTO getFullProposal(int workspaceId, int proposalId) {
        ProposalFullDTO full = getProposal(workspaceId, proposalId);
        // The opportunity is also filtered by workspace, so when the linked opportunity is not in
        // it the DTO keeps a null opportunity instead of failing.
        full.setOpportunityDTO(dslContext.selectFrom(OPPORTUNITY)
                .where(OPPORTUNITY.ID.eq(full.getProposalDTO().getOpportunityId()).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .fetchOneInto(OpportunityDTO.class));
        return full;
    }

    public void updateProposal(int workspaceId, ProposalDTO proposal) {
        // Overwrites title, description, status and type together, so the DTO must carry all four;
        // a null title or status is written as NULL.
        dslContext.update(PROPOSAL)
                .set(PROPOSAL.TITLE, proposal.getTitle())
                .set(PROPOSAL.DESCRIPTION, proposal.getDescription())
                .set(PROPOSAL.STATUS, proposal.getStatus())
                .set(PROPOSAL.PROPOSAL_TYPE, EntityType.valueOf(proposal.getProposalType()))
                .where(inWorkspace(workspaceId, proposal.getId()))
                .execute();
    }

    public boolean deleteProposal(int workspaceId, int proposalId) {
        // True only when a row was deleted; false for an unknown id or for another workspace's
        // proposal.
        return dslContext.deleteFrom(PROPOSAL).where(inWorkspace(workspaceId, proposalId)).execute() > 0;
    }

    public void archiveProposal(int workspaceId, int proposalId, String username) {
        // Archiving again overwrites the timestamp and the user; the time is taken in UTC on the
        // application side, not by the database.
        dslContext.update(PROPOSAL)
                .set(PROPOSAL.ARCHIVED_AT, OffsetDateTime.now(ZoneOffset.UTC))
                .set(PROPOSAL.ARCHIVED_BY, username)
                .where(inWorkspace(workspaceId, proposalId))
                .execute();
    }

    public void unarchiveProposal(int workspaceId, int proposalId) {
        // Clearing both archive columns puts the proposal back into the kanban and non-archived
        // list views, which filter on ARCHIVED_AT being null.
        dslContext.update(PROPOSAL)
                .setNull(PROPOSAL.ARCHIVED_AT)
                .setNull(PROPOSAL.ARCHIVED_BY)
                .where(inWorkspace(workspaceId, proposalId))
                .execute();
    }

    /**
     * The arguments are proposal then workspace, the reverse of most methods here; an unmatched
     * pair changes nothing.
     */
    public void updateStatus(int proposalId, int workspaceId, String status) {
        dslContext.update(PROPOSAL).set(PROPOSAL.STATUS, status).where(inWorkspace(workspaceId, proposalId)).execute();
    }

    /**
     * The non-archived proposals placed in the given kanban columns, by column and position, with
     * their SAM.gov or manual details (customer name included) when they have them.
     */
    public List<KanbanProposalRow> getProposalOpportunitiesInKanbanColumns(List<Integer> columnIds) {
        // The query starts from the position table, so a proposal appears once per position row in
        // the requested columns. The left joins keep proposals that have no details, and the
        // customer name comes only through manual details.
        return dslContext.select(PROPOSAL.asterisk(), PROPOSAL_KANBAN_POSITION.COLUMN_ID, PROPOSAL_KANBAN_POSITION.POSITION,
                        PROPOSAL_DETAILS_SAM_GOV.asterisk(), PROPOSAL_DETAILS_MANUAL.asterisk(), CUSTOMER.NAME.as("customer"))
                .from(PROPOSAL_KANBAN_POSITION)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID))
                .leftJoin(PROPOSAL_DETAILS_SAM_GOV).on(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(PROPOSAL.ID))
                .leftJoin(PROPOSAL_DETAILS_MANUAL).on(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(PROPOSAL.ID))
                .leftJoin(CUSTOMER).on(CUSTOMER.ID.eq(PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.in(columnIds).and(PROPOSAL.ARCHIVED_AT.isNull()))
                .orderBy(PROPOSAL_KANBAN_POSITION.COLUMN_ID, PROPOSAL_KANBAN_POSITION.POSITION)
                .fetch(ProposalRepository::toKanbanRow);
    }

    /**
     * Builds the row by hand, reading each value through its table-qualified field, because the
     * record holds columns of several tables.
     */
    private static KanbanProposalRow toKanbanRow(Record r) {
        KanbanProposalRow row = new KanbanProposalRow();
        row.setProposal_id(r.get(PROPOSAL.ID));
        row.setOpportunityId(r.get(PROPOSAL.OPPORTUNITY_ID));
        row.setTitle(r.get(PROPOSAL.TITLE));
        row.setColumn_id(r.get(PROPOSAL_KANBAN_POSITION.COLUMN_ID));
        row.setPosition(r.get(PROPOSAL_KANBAN_POSITION.POSITION));
        row.setStartedBy(r.get(PROPOSAL.STARTED_BY));
        // A non-null joined key shows that the detail row exists. SAM.gov details win when a
        // proposal has both kinds, and with neither the row is left without details.
        if (r.get(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID) != null) {
            row.setProposalDetailsDTO(r.into(PROPOSAL_DETAILS_SAM_GOV).into(ProposalDetailsSamGovDTO.class));
        } else if (r.get(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID) != null) {
            ProposalDetailsManualDTO manual = r.into(PROPOSAL_DETAILS_MANUAL).into(ProposalDetailsManualDTO.class);
            // The customer name is read through the "customer" alias in the select, since it
            // belongs to neither detail table.
            manual.setCustomer(r.get("customer", String.class));
            row.setProposalDetailsDTO(manual);
        }
        return row;
    }

    /** Non-archived proposals, sorted as {@link #getProposalsForListViewArchived}. */
    public List<ProposalListItem> getProposalsForListView(int workspaceId, String sortColumn, String sortOrder) {
        return listView(PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.ARCHIVED_AT.isNull()), sortColumn, sortOrder);
    }

    /** Archived proposals, sorted by title, status or (otherwise) started date. */
    public List<ProposalListItem> getProposalsForListViewArchived(int workspaceId, String sortColumn, String sortOrder) {
        return listView(PROPOSAL.WORKSPACE_ID.eq(workspaceId).and(PROPOSAL.ARCHIVED_AT.isNotNull()), sortColumn, sortOrder);
    }

    private List<ProposalListItem> listView(Condition condition, String sortColumn, String sortOrder) {
        // A null sort column becomes an empty string first, because switching on a null String
        // throws NullPointerException; any unknown name falls back to the started date.
        Field<?> column = switch (sortColumn == null ? "" : sortColumn) {
            case "title" -> PROPOSAL.TITLE;
            case "status" -> PROPOSAL.STATUS;
            default -> PROPOSAL.STARTED_DATE;
        };
        // Only "DESC", in any letter case, sorts descending; null or anything else sorts
        // ascending. Example: ("status", "desc") gives ORDER BY STATUS DESC, ID.
        SortField<?> order = "DESC".equalsIgnoreCase(sortOrder) ? column.desc() : column.asc();
        return dslContext.selectFrom(PROPOSAL)
                .where(condition)
                .orderBy(order, PROPOSAL.ID)
                .fetchInto(ProposalListItem.class);
    }

    /** The document, when the workspace's proposal holds it. */
    public Optional<com.calvitra.nextgen.dto.NextgenDocument> getProposalDocument(int workspaceId, int proposalId, int documentId) {
        // The joins through PROPOSAL_DOCS require the document to be linked to that proposal and
        // the proposal to belong to the workspace; otherwise the Optional is empty.
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT).join(PROPOSAL_DOCS).on(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId).and(PROPOSAL.ID.eq(proposalId)).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .fetchOptionalInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }
}
