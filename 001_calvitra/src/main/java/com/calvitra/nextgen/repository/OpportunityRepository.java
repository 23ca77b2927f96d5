/*
 * Reads and writes the opportunity table and assembles full views of opportunities. Every lookup
 * goes through findOne or findFull, which select the row together with a correlated proposal-id
 * subquery. For each row, findFull then queries the details table and the score table that match
 * the opportunity's type and source, so a list of n rows costs about 2n extra queries. Writes turn
 * the DTO's string type and source into database enums, and every update or delete matches
 * workspace and id together.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.CUSTOMER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.TrackedEntitiesSearchCriteria;
import com.calvitra.nextgen.domain.TrackedOpportunitySummaryDTO;
import com.calvitra.nextgen.dto.BusinessAlignmentScore;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * The opportunity table. Every read is scoped to a workspace; "tracked" and "best fit" lists leave
 * archived rows out. Full DTOs carry the details of the opportunity's kind: manual (SIMPLE),
 * eBuy (source EBUY), SAM.gov (US_GOV_CON) or OCDS.
 */
@Repository
@RequiredArgsConstructor
public class OpportunityRepository {
    private final DSLContext dslContext;

    /** Id of the workspace's proposal for the opportunity, null when none was started. */
    private static final Field<Integer> PROPOSAL_ID = DSL.field(
            DSL.select(DSL.min(PROPOSAL.ID)).from(PROPOSAL).where(PROPOSAL.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                    .and(PROPOSAL.WORKSPACE_ID.eq(OPPORTUNITY.WORKSPACE_ID))).as("proposal_id");

    /**
     * Copies the OPPORTUNITY columns into the DTO. The proposal fields are filled only when the
     * query selected PROPOSAL_ID; records without that column leave them at the DTO's defaults.
     */
    private OpportunityDTO toDto(Record r) {
        OpportunityDTO dto = r.into(OPPORTUNITY).into(OpportunityDTO.class);
        if (r.field(PROPOSAL_ID) != null) {
            dto.setProposalId(r.get(PROPOSAL_ID));
            // proposalStarted is derived and is true exactly when a proposal id was found.
            dto.setProposalStarted(dto.getProposalId() != null);
        }
        return dto;
    }

    /**
     * Returns at most one row; fetchOptional throws when the condition matches more than one.
     */
    private Optional<OpportunityDTO> findOne(Condition condition) {
        return dslContext.select(OPPORTUNITY.asterisk(), PROPOSAL_ID).from(OPPORTUNITY)
                .where(condition).fetchOptional(this::toDto);
    }

    /**
     * Ordering by id keeps lists and findFirst callers stable. Each row then goes through toFull,
     * which runs its own details and score queries.
     */
    private List<OpportunityFullDTO> findFull(Condition condition) {
        return dslContext.select(OPPORTUNITY.asterisk(), PROPOSAL_ID).from(OPPORTUNITY)
                .where(condition).orderBy(OPPORTUNITY.ID)
                .fetch(this::toDto).stream().map(this::toFull).toList();
    }

    private OpportunityFullDTO toFull(OpportunityDTO opportunity) {
        // Sets the score on the DTO that was passed in, before wrapping it.
        opportunity.setScore(findScore(opportunity));
        OpportunityFullDTO full = new OpportunityFullDTO();
        full.setOpportunityDTO(opportunity);
        full.setOpportunityDetailsDTO(findDetails(opportunity));
        return full;
    }

    /**
     * The order of the checks decides the table: type SIMPLE first, then type OCDS, then source
     * EBUY. Anything else, including a null type and source, is read as SAM.gov. For example, a
     * row with type OCDS and source EBUY reads OCDS details.
     */
    private OpportunityDetailsDTO findDetails(OpportunityDTO opportunity) {
        int id = opportunity.getId();
        if (EntityType.SIMPLE.getLiteral().equals(opportunity.getOpportunityType())) {
            // The left join keeps a manual details row that has no customer; the customer name is
            // then null.
            return dslContext.select(OPPORTUNITY_DETAILS_MANUAL.asterisk(), CUSTOMER.NAME.as("customer"))
                    .from(OPPORTUNITY_DETAILS_MANUAL)
                    .leftJoin(CUSTOMER).on(CUSTOMER.ID.eq(OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID))
                    .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(id))
                    .fetchOneInto(OpportunityDetailsManualDTO.class);
        }
        if (EntityType.OCDS.getLiteral().equals(opportunity.getOpportunityType())) {
            return dslContext.selectFrom(OPPORTUNITY_DETAILS_OCDS).where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(id))
                    .fetchOneInto(OpportunityDetailsOcdsDTO.class);
        }
        if (EntitySource.EBUY.getLiteral().equals(opportunity.getOpportunitySource())) {
            return dslContext.selectFrom(OPPORTUNITY_DETAILS_EBUY).where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(id))
                    .fetchOneInto(OpportunityDetailsEbuyDTO.class);
        }
        // fetchOneInto yields null when no details row exists, so a full DTO can carry null
        // details.
        return dslContext.selectFrom(OPPORTUNITY_DETAILS_SAM_GOV).where(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(id))
                .fetchOneInto(OpportunityDetailsSamGovDTO.class);
    }

    /** The stored business-alignment score of the profile matching the opportunity's kind. */
    private BusinessAlignmentScore findScore(OpportunityDTO opportunity) {
        Integer score;
        // Manual opportunities have no score table, so they never get a score.
        if (EntityType.SIMPLE.getLiteral().equals(opportunity.getOpportunityType())) {
            return null;
        } else if (EntityType.OCDS.getLiteral().equals(opportunity.getOpportunityType())) {
            // The score table follows the same type and source order as findDetails, so score and
            // details always come from the same kind.
            score = dslContext.select(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.SCORE).from(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER)
                    .where(OPPORTUNITY_BUSINESS_ALIGNMENT_UK_TENDER.OPPORTUNITY_ID.eq(opportunity.getId())).fetchOneInto(Integer.class);
        } else if (EntitySource.EBUY.getLiteral().equals(opportunity.getOpportunitySource())) {
            score = dslContext.select(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.SCORE).from(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY)
                    .where(OPPORTUNITY_BUSINESS_ALIGNMENT_EBUY.OPPORTUNITY_ID.eq(opportunity.getId())).fetchOneInto(Integer.class);
        } else {
            score = dslContext.select(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE).from(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                    .where(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(opportunity.getId())).fetchOneInto(Integer.class);
        }
        // A missing score row gives no score object rather than a zero score.
        return score == null ? null : new BusinessAlignmentScore(score);
    }

    /**
     * Requiring workspace and id together means an id from another workspace never matches.
     */
    private static Condition inWorkspace(int workspaceId, int id) {
        return OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(OPPORTUNITY.ID.eq(id));
    }

    /** The opportunity, archived or not. */
    public Optional<OpportunityDTO> getOpportunity(int workspaceId, int id) {
        // Runs the same query as findByIdIncludingArchived but returns the Optional instead of
        // null.
        return findOne(inWorkspace(workspaceId, id));
    }

    public OpportunityDTO findByIdIncludingArchived(int workspaceId, int id) {
        return findOne(inWorkspace(workspaceId, id)).orElse(null);
    }

    /** The opportunity unless it is archived; null otherwise. */
    public OpportunityDTO findEntityByWorkspaceIdAndEntityId(int workspaceId, int id) {
        // Archived rows have ARCHIVED_AT set. Excluding them makes archived and missing rows both
        // return null.
        return findOne(inWorkspace(workspaceId, id).and(OPPORTUNITY.ARCHIVED_AT.isNull())).orElse(null);
    }

    /** The opportunity with its details, proposal and score; null when it is not in the workspace. */
    public OpportunityFullDTO findEntityByWorkspaceIdAndEntityIdEnhanced(int workspaceId, int id) {
        // Unlike findEntityByWorkspaceIdAndEntityId, this does not exclude archived rows; since id
        // matches at most one row, findFirst only unwraps the list.
        return findFull(inWorkspace(workspaceId, id)).stream().findFirst().orElse(null);
    }

    /** The workspace's opportunity whose SAM.gov, eBuy or OCDS details carry the external id. */
    public Optional<OpportunityFullDTO> findEntityByWorkspaceIdAndExternalId(int workspaceId, String externalId) {
        // eBuy stores the external id in REQUEST_ID and the other two sources store it in
        // EXTERNAL_ID. The three IN subqueries are ORed, so a match in any one details table is
        // enough.
        Condition byExternalId = OPPORTUNITY.ID.in(DSL.select(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID).from(OPPORTUNITY_DETAILS_SAM_GOV)
                        .where(OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID.eq(externalId)))
                .or(OPPORTUNITY.ID.in(DSL.select(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID).from(OPPORTUNITY_DETAILS_OCDS)
                        .where(OPPORTUNITY_DETAILS_OCDS.EXTERNAL_ID.eq(externalId))))
                .or(OPPORTUNITY.ID.in(DSL.select(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID).from(OPPORTUNITY_DETAILS_EBUY)
                        .where(OPPORTUNITY_DETAILS_EBUY.REQUEST_ID.eq(externalId))));
        // When several opportunities match, the lowest id wins because findFull orders by id, but
        // details and scores are still loaded for all of them first.
        return findFull(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(byExternalId)).stream().findFirst();
    }

    public Optional<OpportunityDTO> findOpportunityByWorkspaceAndTitleAndSource(int workspaceId, String title, EntitySource source) {
        // Title matching is exact and case-sensitive.
        return findOne(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(OPPORTUNITY.TITLE.eq(title))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(source)));
    }

    public Optional<OpportunityDTO> findOpportunityByWorkspaceIdAndTitleAndSourceAndIdNot(int workspaceId, String title,
                                                                                           EntitySource source, int id) {
        // The row with the given id is left out, so a row never matches itself.
        return findOne(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(OPPORTUNITY.TITLE.eq(title))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(source)).and(OPPORTUNITY.ID.ne(id)));
    }

    private static OffsetDateTime utc(java.time.LocalDateTime dateTime) {
        // The LocalDateTime is read as a UTC wall time, not converted from the server's zone; null
        // passes through.
        return dateTime == null ? null : dateTime.atOffset(ZoneOffset.UTC);
    }

    public int insertOpportunity(OpportunityDTO dto) {
        // Only the columns set below are written; the generated id is read back after store().
        OpportunityRecord rec = dslContext.newRecord(OPPORTUNITY);
        rec.setWorkspaceId(dto.getWorkspaceId());
        rec.setTitle(dto.getTitle());
        rec.setDescription(dto.getDescription());
        // valueOf needs the exact enum constant name; an unknown or differently cased string
        // throws IllegalArgumentException before anything is written.
        rec.setOpportunitySource(dto.getOpportunitySource() == null ? null : EntitySource.valueOf(dto.getOpportunitySource()));
        rec.setOpportunityType(dto.getOpportunityType() == null ? null : EntityType.valueOf(dto.getOpportunityType()));
        rec.setTracked(dto.getTracked());
        rec.setTrackedBy(dto.getTrackedBy());
        rec.setTrackedDate(utc(dto.getTrackedDate()));
        rec.setBestfit(dto.getBestfit());
        rec.store();
        return rec.getId();
    }

    /** Writes title, description, type, source and the tracking fields of the workspace's row. */
    public void updateOpportunity(OpportunityDTO dto) {
        // Every listed column is written from the DTO, so a null in the DTO clears that column
        // instead of leaving it unchanged. When no row matches the workspace and id, nothing
        // changes and no error is raised.
        dslContext.update(OPPORTUNITY)
                .set(OPPORTUNITY.TITLE, dto.getTitle())
                .set(OPPORTUNITY.DESCRIPTION, dto.getDescription())
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, dto.getOpportunityType() == null ? null : EntityType.valueOf(dto.getOpportunityType()))
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, dto.getOpportunitySource() == null ? null : EntitySource.valueOf(dto.getOpportunitySource()))
                .set(OPPORTUNITY.TRACKED, dto.getTracked())
                .set(OPPORTUNITY.TRACKED_BY, dto.getTrackedBy())
                .set(OPPORTUNITY.TRACKED_DATE, utc(dto.getTrackedDate()))
                .set(OPPORTUNITY.BESTFIT, dto.getBestfit())
                .where(inWorkspace(dto.getWorkspaceId(), dto.getId()))
                .execute();
    }

    public void deleteOpportunity(int workspaceId, int id) {
        // Does nothing, without error, when the id belongs to another workspace.
        dslContext.deleteFrom(OPPORTUNITY).where(inWorkspace(workspaceId, id)).execute();
    }

    /** Sets the tracked flag (and, when tracking, the date); true when a row was changed. */
    public boolean trackEntityByWorkspaceIdAndEntityId(int workspaceId, int id, boolean tracked) {
        // Untracking clears the date. TRACKED_BY is not set here and keeps its last value.
        return dslContext.update(OPPORTUNITY)
                .set(OPPORTUNITY.TRACKED, tracked)
                .set(OPPORTUNITY.TRACKED_DATE, tracked ? OffsetDateTime.now(ZoneOffset.UTC) : null)
                .where(inWorkspace(workspaceId, id))
                .execute() > 0;
    }

    public void archiveOpportunity(int workspaceId, int id, String username) {
        // Archiving a row that is already archived overwrites its timestamp and user.
        dslContext.update(OPPORTUNITY)
                .set(OPPORTUNITY.ARCHIVED_AT, OffsetDateTime.now(ZoneOffset.UTC))
                .set(OPPORTUNITY.ARCHIVED_BY, username)
                .where(inWorkspace(workspaceId, id))
                .execute();
    }

    public void unarchiveOpportunity(int workspaceId, int id) {
        // Both archive columns are cleared together, so the row reappears in the lists that filter
        // on ARCHIVED_AT being null.
        dslContext.update(OPPORTUNITY)
                .setNull(OPPORTUNITY.ARCHIVED_AT)
                .setNull(OPPORTUNITY.ARCHIVED_BY)
                .where(inWorkspace(workspaceId, id))
                .execute();
    }

    /**
     * The base filter is workspace, tracked and not archived. Each optional criterion is added
     * only when it is non-empty, so criteria holding just a workspace id list every tracked row.
     */
    private static Condition tracked(TrackedEntitiesSearchCriteria criteria) {
        Condition condition = OPPORTUNITY.WORKSPACE_ID.eq(criteria.getWorkspaceId())
                .and(OPPORTUNITY.TRACKED.isTrue()).and(OPPORTUNITY.ARCHIVED_AT.isNull());
        if (criteria.getSearch() != null && !criteria.getSearch().isBlank()) {
            // The search is trimmed and matched as a case-insensitive substring; for example, "
            // Cloud " matches "Private cloud hosting".
            condition = condition.and(OPPORTUNITY.TITLE.containsIgnoreCase(criteria.getSearch().trim()));
        }
        if (criteria.getSources() != null && !criteria.getSources().isEmpty()) {
            // Source and type strings must be enum constant names, or valueOf throws before the
            // query runs.
            condition = condition.and(OPPORTUNITY.OPPORTUNITY_SOURCE.in(criteria.getSources().stream().map(EntitySource::valueOf).toList()));
        }
        if (criteria.getTypes() != null && !criteria.getTypes().isEmpty()) {
            condition = condition.and(OPPORTUNITY.OPPORTUNITY_TYPE.in(criteria.getTypes().stream().map(EntityType::valueOf).toList()));
        }
        return condition;
    }

    public List<OpportunityFullDTO> findEntitiesByTrackedForWorkspace(TrackedEntitiesSearchCriteria criteria) {
        return findFull(tracked(criteria));
    }

    public Integer countEntitiesByTrackedForWorkspaceByCriteria(TrackedEntitiesSearchCriteria criteria) {
        // Uses the same condition as findEntitiesByTrackedForWorkspace, so the count and the list
        // agree.
        return dslContext.fetchCount(OPPORTUNITY, tracked(criteria));
    }

    public TrackedOpportunitySummaryDTO summarizeTrackedByWorkspace(int workspaceId) {
        // Criteria holding only a workspace id give the plain tracked filter with no search,
        // source or type narrowing.
        Condition condition = tracked(TrackedEntitiesSearchCriteria.builder().workspaceId(workspaceId).build());
        Map<String, Integer> bySource = new LinkedHashMap<>();
        // Counts are grouped and ordered by source; String.valueOf turns a null source into the
        // key "null" rather than failing.
        dslContext.select(OPPORTUNITY.OPPORTUNITY_SOURCE, DSL.count()).from(OPPORTUNITY).where(condition)
                .groupBy(OPPORTUNITY.OPPORTUNITY_SOURCE).orderBy(OPPORTUNITY.OPPORTUNITY_SOURCE)
                .forEach(r -> bySource.put(String.valueOf(r.value1()), r.value2()));
        // EXISTS counts each opportunity once, however many proposals it has.
        int withProposal = dslContext.fetchCount(OPPORTUNITY, condition.and(DSL.exists(
                DSL.selectOne().from(PROPOSAL).where(PROPOSAL.OPPORTUNITY_ID.eq(OPPORTUNITY.ID)))));
        // The total is the sum of the per-source counts, so it equals the tracked count without
        // another query; for example, EBUY 3 and SAM_GOV 5 give 8.
        return new TrackedOpportunitySummaryDTO(bySource.values().stream().mapToInt(Integer::intValue).sum(), bySource, withProposal);
    }

    public List<OpportunityFullDTO> findEntitiesByBestFitForWorkspace(int workspaceId) {
        // Each row also loads its details and score through findFull.
        return findFull(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(OPPORTUNITY.BESTFIT.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull()));
    }

    public List<OpportunityFullDTO> findArchivedByWorkspace(int workspaceId) {
        // Returns only archived rows, the rows that the tracked and best-fit lists leave out.
        return findFull(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(OPPORTUNITY.ARCHIVED_AT.isNotNull()));
    }

    /** The document, when the workspace's opportunity holds it. */
    public Optional<com.calvitra.nextgen.dto.NextgenDocument> getOpportunityDocument(int workspaceId, int opportunityId, int documentId) {
        // The joins through OPPORTUNITY_DOCS and OPPORTUNITY make a document linked only to
        // another opportunity or workspace come back empty.
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.TYPE, NEXTGEN_DOCUMENT.SOURCE, NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(NEXTGEN_DOCUMENT).join(OPPORTUNITY_DOCS).on(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId).and(OPPORTUNITY.ID.eq(opportunityId)).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .fetchOptionalInto(com.calvitra.nextgen.dto.NextgenDocument.class);
    }
}
