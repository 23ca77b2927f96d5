/*
 * Stores eBuy requests parsed from notifications in a table keyed by request id, with a separate
 * per-workspace status table keyed by request id plus workspace id. Both writes are INSERT ... ON
 * CONFLICT DO UPDATE upserts, so a request announced again updates its row instead of adding one.
 * The request row is shared by all workspaces, and only the status row is per workspace.
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.ebuy.domain.EbuyParsedRequest;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** eBuy requests found in notifications (the eBuy search), and their status per workspace. */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchEbuyRepository {

    private final DSLContext dsl;

    public Optional<OpportunitySearchEbuy> findByRequestId(final String requestId) {
        // Request id is the conflict key of upsertRequest, so at most one row can match;
        // fetchOptionalInto would throw if more than one did.
        return dsl.selectFrom(OPPORTUNITY_SEARCH_EBUY).where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq(requestId))
                .fetchOptionalInto(OpportunitySearchEbuy.class);
    }

    /** Adds the request, or brings its stored row up to date. */
    public void upsertRequest(final EbuyParsedRequest request) {
        // The conflict branch repeats every column except REQUEST_ID, so a request that is seen
        // again overwrites all stored details with the latest parsed values, nulls included. For
        // example, a request first stored with a due date and later parsed without one ends with a
        // null due date.
        dsl.insertInto(OPPORTUNITY_SEARCH_EBUY)
                .set(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID, request.getRequestId())
                .set(OPPORTUNITY_SEARCH_EBUY.REQUEST_TITLE, request.getRequestTitle())
                .set(OPPORTUNITY_SEARCH_EBUY.VEHICLE_NAME, request.getVehicleName())
                .set(OPPORTUNITY_SEARCH_EBUY.CONTRACT_VEHICLE, request.getContractVehicle())
                .set(OPPORTUNITY_SEARCH_EBUY.POSTED_DATE, request.getPostedDate())
                .set(OPPORTUNITY_SEARCH_EBUY.DUE_DATE, request.getDueDate())
                .set(OPPORTUNITY_SEARCH_EBUY.CONTACT_NAME, request.getContactName())
                .set(OPPORTUNITY_SEARCH_EBUY.DEPARTMENT_AGENCY, request.getDepartmentAgency())
                .set(OPPORTUNITY_SEARCH_EBUY.SUB_TIER, request.getSubTier())
                .onConflict(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID)
                .doUpdate()
                .set(OPPORTUNITY_SEARCH_EBUY.REQUEST_TITLE, request.getRequestTitle())
                .set(OPPORTUNITY_SEARCH_EBUY.VEHICLE_NAME, request.getVehicleName())
                .set(OPPORTUNITY_SEARCH_EBUY.CONTRACT_VEHICLE, request.getContractVehicle())
                .set(OPPORTUNITY_SEARCH_EBUY.POSTED_DATE, request.getPostedDate())
                .set(OPPORTUNITY_SEARCH_EBUY.DUE_DATE, request.getDueDate())
                .set(OPPORTUNITY_SEARCH_EBUY.CONTACT_NAME, request.getContactName())
                .set(OPPORTUNITY_SEARCH_EBUY.DEPARTMENT_AGENCY, request.getDepartmentAgency())
                .set(OPPORTUNITY_SEARCH_EBUY.SUB_TIER, request.getSubTier())
                .execute();
    }

    /** Sets the request's status for its workspace (no workspace outside cloud mode). */
    public void upsertStatus(final String requestId, final Integer workspaceId, final String status) {
        // The conflict key is the pair of request id and workspace id, so each workspace keeps its
        // own status for the same request. On conflict only the status changes.
        dsl.insertInto(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, requestId)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
                .onConflict(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID)
                .doUpdate()
                .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
                .execute();
    }
}
