/*
 * Stores and reads the manual details of a proposal (customer, external link and due date) in
 * PROPOSAL_DETAILS_MANUAL through jOOQ. When a proposal is created, its details are copied from
 * the manual details of its opportunity, so those details should exist first or the row is written
 * with nulls. The single-proposal read is scoped to a workspace by joining PROPOSAL. The stream,
 * update and delete methods key only on the opportunity id or the proposal id.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.CUSTOMER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_MANUAL;
import static java.time.ZoneOffset.UTC;

import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ProposalDetailsManualRepository implements ProposalDetailsRepository {

  private final DSLContext dslContext;

  @Autowired
  public ProposalDetailsManualRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
  }

  @Override
  public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {

    // The join to OPPORTUNITY limits the lookup to the given workspace. When no row matches,
    // because of a wrong workspace or missing details, fetchOneInto returns null. jOOQ throws
    // TooManyRowsException if the join yields more than one row.
    OpportunityDetailsManualDTO opportunityDetailsManualDTO =
        dslContext
            .select(OPPORTUNITY_DETAILS_MANUAL.fields())
            .from(OPPORTUNITY_DETAILS_MANUAL)
            .join(OPPORTUNITY)
            .on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID))
            .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
            .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
            .fetchOneInto(OpportunityDetailsManualDTO.class);

    // Each value falls back to null when no opportunity details were found, so the insert below
    // still creates a details row, only with empty fields.
    Integer customerId =
        opportunityDetailsManualDTO == null ? null : opportunityDetailsManualDTO.getCustomerId();
    String externalLink =
        opportunityDetailsManualDTO == null
            ? null
            : opportunityDetailsManualDTO.getExternalLink();
    // The stored local value is pinned to UTC rather than shifted: for example, 09:30 becomes
    // 09:30Z.
    OffsetDateTime dueDate =
        opportunityDetailsManualDTO == null || opportunityDetailsManualDTO.getDueDate() == null
            ? null
            : opportunityDetailsManualDTO.getDueDate().atOffset(UTC);

    // Writes one row keyed by proposalId, and any null from above goes in as SQL NULL; each call
    // inserts a row.
    dslContext
        .insertInto(PROPOSAL_DETAILS_MANUAL)
        .set(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID, proposalId)
        .set(PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID, customerId)
        .set(PROPOSAL_DETAILS_MANUAL.EXTERNAL_LINK, externalLink)
        .set(PROPOSAL_DETAILS_MANUAL.DUE_DATE, dueDate)
        .execute();
  }



  @Override
  public ProposalDetailsManualDTO getProposalDetails(int workspaceId, int proposalId) {

    // The left join keeps the row when customerId is null or names no customer, and the aliased
    // "customer" column is then null. The inner join to PROPOSAL enforces the workspace scope, and
    // the method returns null when nothing matches.
    return dslContext
        .select(PROPOSAL_DETAILS_MANUAL.asterisk(), CUSTOMER.NAME.as("customer"))
        .from(PROPOSAL_DETAILS_MANUAL)
        .join(PROPOSAL)
        .on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID))
        .leftJoin(CUSTOMER)
        .on(CUSTOMER.ID.eq(PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID))
        .where(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(proposalId))
        .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
        .fetchOneInto(ProposalDetailsManualDTO.class);
  }

  @Override
  public Stream<ProposalFullDTO> streamAllByOpportunity(final Integer opportunityId) {
    // Streams the proposals of one opportunity lazily, in proposal id order, and the inner join
    // drops proposals with no details row. fetchStream keeps the database cursor open, so the
    // caller has to close the stream. The fetch size of 1000 asks the driver to pull rows in
    // batches. Each combined record is split by table before mapping, so same-named columns such
    // as ids map to the right DTO.
    return dslContext
        .select(PROPOSAL_DETAILS_MANUAL.asterisk(), PROPOSAL.asterisk())
        .from(PROPOSAL)
        .join(PROPOSAL_DETAILS_MANUAL)
        .on(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(PROPOSAL.ID))
        .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
        .orderBy(PROPOSAL.ID)
        .fetchSize(1000)
        .fetchStream()
        .map(
            r ->
                ProposalFullDTO.builder()
                    .proposalDetailsDTO(r.into(PROPOSAL_DETAILS_MANUAL).into(ProposalDetailsManualDTO.class))
                    .proposalDTO(r.into(PROPOSAL).into(ProposalDTO.class))
                    .build());
  }

  @Override
  public void updateProposalDetails(final ProposalDetailsDTO detailsDto) {
    // The cast expects the manual variant; any other ProposalDetailsDTO subtype fails here with
    // ClassCastException.
    ProposalDetailsManualDTO proposalDetailsManualDTO = (ProposalDetailsManualDTO) detailsDto;
    // All three columns are overwritten, so a null field in the DTO clears the stored value
    // instead of leaving it as it was.
    int updated =
        dslContext
            .update(PROPOSAL_DETAILS_MANUAL)
            .set(PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID, proposalDetailsManualDTO.getCustomerId())
            .set(
                PROPOSAL_DETAILS_MANUAL.DUE_DATE,
                proposalDetailsManualDTO.getDueDate() == null
                    ? null
                    : proposalDetailsManualDTO.getDueDate().atOffset(ZoneOffset.UTC))
            .set(
                PROPOSAL_DETAILS_MANUAL.EXTERNAL_LINK,
                proposalDetailsManualDTO.getExternalLink())
            .where(
                PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(proposalDetailsManualDTO.getProposalId()))
            .execute();
    // A count of zero means no details row exists for that proposal id, and the caller then gets
    // an exception instead of a silent no-op.
    if (updated == 0) {
      throw new IllegalStateException(
          "No ProposalDetailsSimple found for proposalId="
              + proposalDetailsManualDTO.getProposalId());
    }
  }

  @Override
  public void deleteProposalDetails(int proposalId) {
    // When no row matches, nothing happens, because the affected-row count is not checked.
    dslContext
        .deleteFrom(PROPOSAL_DETAILS_MANUAL)
        .where(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(proposalId))
        .execute();
  }


}
