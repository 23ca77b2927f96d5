/*
 * Serves the /nextgen REST endpoints for opportunities in the caller's workspace: reading,
 * listing, creating, editing, tracking, counting, deleting, archiving and unarchiving them. Each
 * handler reads the workspace id, and sometimes the username, from contextManagerService, so
 * callers never supply the workspace in the request. Create and edit calls follow one path: pick a
 * source-specific service from nextGenOpportunityServiceFactory by an (EntityTypes, EntitySource)
 * pair, persist the request, recompute business alignment for the new or updated id where the
 * source has an alignment service, then turn the saved DTO into a response through
 * opportunityResponseFactory keyed on the source. The documents, getEntity and trackEntity
 * handlers call validateNextgenEntityAccess first, and the last two then use
 * getOpportunityTypeAndSourceOrThrow to confirm the id exists in the workspace.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.ebuy.domain.EbuyRequest;
import com.calvitra.entity.Context;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.domain.ManualOpportunityRequest;
import com.calvitra.nextgen.domain.OcdsRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDeleteCheckResponse;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.SamGovRequest;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.domain.TrackedOpportunitySummaryDTO;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.exception.TechnicalAlignmentParsingException;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;
import com.calvitra.nextgen.factory.OpportunityResponseFactory;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;
import com.calvitra.nextgen.service.EbuyOpportunityBusinessAlignmentService;
import com.calvitra.nextgen.service.NextGenDocumentService;
import com.calvitra.nextgen.service.NextGenOpportunityService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.SamGovOpportunityBusinessAlignmentService;
import com.calvitra.nextgen.service.UkTenderOpportunityBusinessAlignmentService;
import com.calvitra.utils.FileTypeUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class NextgenOpportunityController {
  private final OpportunityRepository opportunityRepository;
  private final NextgenEntityManager nextgenEntityManager;
  /**
   * Returns the service for a given (EntityTypes, EntitySource) pair; the handlers below use the
   * pairs US_GOV_CON/SAM_GOV, OCDS/FIND_A_TENDER, US_GOV_CON/EBUY and SIMPLE/MANUAL.
   */
  private final NextGenOpportunityServiceFactory nextGenOpportunityServiceFactory;
  private final NextGenDocumentService nextGenDocumentService;
  private final ContextManagerService contextManagerService;
  private final OpportunityService opportunityService;
  /**
   * Builds the source-specific response body; the EntitySource argument chooses which response
   * shape is produced.
   */
  private final OpportunityResponseFactory opportunityResponseFactory;
  /**
   * Each alignment service below is paired with the organisation repository of the same source,
   * whose findByWorkspace result is the second argument to calculateAndStoreBusinessAlignment.
   */
  private final SamGovOpportunityBusinessAlignmentService samGovOpportunityBusinessAlignmentService;
  private final EbuyOpportunityBusinessAlignmentService ebuyOpportunityBusinessAlignmentService;
  private final UkTenderOpportunityBusinessAlignmentService ukTenderOpportunityBusinessAlignmentService;
  private final SamGovOrganisationRepository samGovOrganisationRepository;
  private final EbuyOrganisationRepository ebuyOrganisationRepository;
  private final UkTenderOrganisationRepository ukTenderOrganisationRepository;
  /**
   * Used only by the eBuy edit endpoint, to refuse the request when the INGEST_EBUY_OPP flag is
   * off.
   */
  private final FeatureFlagService featureFlagService;

  @GetMapping("/{id}/documents")
  public ResponseEntity<List<NextgenDocument>> documents(@PathVariable("id") Integer id, @RequestParam FileTypeUtils.DocType fileType) throws SQLException {
    // Runs before the lookup, so any exception it raises ends the request before documents are
    // read.
    nextgenEntityManager.validateNextgenEntityAccess(id);
    return ResponseEntity.ok(nextGenDocumentService.getDocuments(id, fileType));
  }

  @PostMapping("/entities/allTracked")
  public ResponseEntity<List<BaseOpportunityResponse>> getTrackedNextgenEntities(@RequestBody TrackedEntitiesRequest trackedEntitiesRequest) {
    // Taken from the request context rather than the body, so the tracked list is always scoped to
    // the caller's workspace.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();

    var entities = opportunityService.findAllTrackedForWorkspace(workspaceId, trackedEntitiesRequest);

    // Each row's stored source string goes through EntitySource.valueOf, so a row whose source
    // matches no constant throws IllegalArgumentException, and a null source throws
    // NullPointerException, failing the whole list rather than skipping the row. A row stored with
    // source "SAM_GOV" gets the SAM_GOV response shape, built with that row's own id.
    List<BaseOpportunityResponse> responses = entities.stream().map(entity -> opportunityResponseFactory.createResponse(
        EntitySource.valueOf(entity.getOpportunityDTO().getOpportunitySource()),
            entity,
      entity.getOpportunityDTO().getId())).toList();

    return ResponseEntity.ok(responses);
  }

  @GetMapping("/entities/allBestFit")
  public ResponseEntity<List<BestFitResponse>> getBestFitNextgenEntities() throws TechnicalAlignmentParsingException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    return ResponseEntity.ok(opportunityService.findEntitiesByBestFitForWorkspace(workspaceId));
  }

  /**
   * Pairs the type and source read back from a stored opportunity; getEntity uses only the source.
   */
  public record OpportunityTypeSource(EntityTypes type, EntitySource source) {}

  /**
   * Looks the opportunity up within the given workspace, so an id from another workspace is
   * reported as not found. Both stored strings go through Enum.valueOf; a value matching no
   * constant throws IllegalArgumentException, not OpportunityException.
   */
  private OpportunityTypeSource getOpportunityTypeAndSourceOrThrow(int workspaceId, int id) throws OpportunityException {
    Optional<OpportunityDTO> opportunity = opportunityRepository.getOpportunity(workspaceId, id);
    if (opportunity.isEmpty()) {
      throw new OpportunityException("Opportunity not found");
    }
    EntityTypes type = EntityTypes.valueOf(opportunity.get().getOpportunityType());
    EntitySource source = EntitySource.valueOf(opportunity.get().getOpportunitySource());
    return new OpportunityTypeSource(type, source);
  }

  @GetMapping("/entity/{id}")
  public ResponseEntity<BaseOpportunityResponse> getEntity(@PathVariable("id") Integer id) throws SQLException, OpportunityException {
    nextgenEntityManager.validateNextgenEntityAccess(id);
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    // Serves both as the existence check in this workspace and as the source of the EntitySource
    // used to pick the response shape; the full DTO is loaded separately on the next line.
    OpportunityTypeSource opportunityTypeAndSource = getOpportunityTypeAndSourceOrThrow(workspaceId, id);
    OpportunityFullDTO dto = this.opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(workspaceId, id);
    BaseOpportunityResponse response = opportunityResponseFactory.createResponse(opportunityTypeAndSource.source(),
      dto,
      id);

    return ResponseEntity.ok(response);
  }

  @PostMapping("/opportunity/sam-gov")
  public ResponseEntity<BaseOpportunityResponse> createSamGovOpportunity(@RequestBody SamGovRequest entityRequest) throws SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    var userName = contextManagerService.getContext().getUsername();
    // Creation has to run before alignment, because the alignment call needs the id assigned to
    // the new opportunity, read from the returned DTO.
    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV);
    OpportunityFullDTO dto = nextGenOpportunityService.createOpportunity(entityRequest, workspaceId, userName);
    // Alignment is computed against all SAM.gov organisation records of the workspace and stored
    // by the service; this endpoint returns no alignment value itself.
    samGovOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(
      dto.getOpportunityDTO().getId(),
      samGovOrganisationRepository.findByWorkspace(workspaceId));
    // Uses the two-argument createResponse, unlike the list and getEntity handlers, which also
    // pass the id explicitly.
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.SAM_GOV, dto);
    return ResponseEntity.ok(response);
  }

  @PutMapping("/opportunity/sam-gov")
  public ResponseEntity<BaseOpportunityResponse> editSamGovOpportunity(@RequestBody SamGovRequest entityRequest) throws OpportunityException, SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV);
    // Unlike create, no username is passed to the update; the request body alone identifies what
    // to change.
    OpportunityFullDTO dto = nextGenOpportunityService.updateOpportunity(entityRequest, workspaceId);
    // Recomputed after every edit, so stored alignment follows the latest field values.
    samGovOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(
      dto.getOpportunityDTO().getId(),
      samGovOrganisationRepository.findByWorkspace(workspaceId));
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.SAM_GOV, dto);
    return ResponseEntity.ok(response);
  }

  @PostMapping("/opportunity/ocds")
  public ResponseEntity<BaseOpportunityResponse> createOcdsOpportunity(@RequestBody OcdsRequest entityRequest) throws SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    var userName = contextManagerService.getContext().getUsername();
    // OCDS requests are stored as FIND_A_TENDER opportunities and aligned with the UK tender
    // service and repository, not the SAM.gov ones.
    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.OCDS, EntitySource.FIND_A_TENDER);

    OpportunityFullDTO dto = nextGenOpportunityService.createOpportunity(entityRequest, workspaceId, userName);
    ukTenderOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(
      dto.getOpportunityDTO().getId(),
      ukTenderOrganisationRepository.findByWorkspace(workspaceId));
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.FIND_A_TENDER, dto);
    return ResponseEntity.ok(response);
  }

  @PutMapping("/opportunity/ocds")
  public ResponseEntity<BaseOpportunityResponse> editOcdsOpportunity(@RequestBody OcdsRequest entityRequest) throws OpportunityException, SQLException {
    final int workspaceId = contextManagerService.getContext().getWorkspaceId();

    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.OCDS, EntitySource.FIND_A_TENDER);


    OpportunityFullDTO dto = nextGenOpportunityService.updateOpportunity(entityRequest, workspaceId);
    // Same order as on create: update first, then realign using the id from the updated DTO.
    ukTenderOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(
      dto.getOpportunityDTO().getId(),
      ukTenderOrganisationRepository.findByWorkspace(workspaceId));
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.FIND_A_TENDER, dto);
    return ResponseEntity.ok(response);
  }

  @PutMapping("/opportunity/ebuy")
  public ResponseEntity<BaseOpportunityResponse> editEbuyOpportunity(@RequestBody EbuyRequest entityRequest) throws OpportunityException, SQLException {
    // Checked before the context is read or anything is written, so a disabled flag stops the edit
    // with no side effects.
    featureFlagService.requireEnabled(FeatureFlag.INGEST_EBUY_OPP);
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.EBUY);
    OpportunityFullDTO dto = nextGenOpportunityService.updateOpportunity(entityRequest, workspaceId);
    // eBuy opportunities use their own alignment service and organisation repository, although
    // they share the US_GOV_CON type with SAM.gov.
    ebuyOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(
      dto.getOpportunityDTO().getId(),
      ebuyOrganisationRepository.findByWorkspace(workspaceId));
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.EBUY, dto);
    return ResponseEntity.ok(response);
  }

  /** Create a manual (user-entered) opportunity. No business alignment. */
  @PostMapping("/opportunity/manual")
  public ResponseEntity<BaseOpportunityResponse> createManualOpportunity(@RequestBody ManualOpportunityRequest entityRequest) throws SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    var userName = contextManagerService.getContext().getUsername();
    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.SIMPLE, EntitySource.MANUAL);
    // The username is recorded on create, as in the other create handlers.
    OpportunityFullDTO dto = nextGenOpportunityService.createOpportunity(entityRequest, workspaceId, userName);
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.MANUAL, dto);
    return ResponseEntity.ok(response);
  }

  /** Edit a manual (user-entered) opportunity. No business alignment to recalc. */
  @PutMapping("/opportunity/manual")
  public ResponseEntity<BaseOpportunityResponse> editManualOpportunity(@RequestBody ManualOpportunityRequest entityRequest) throws OpportunityException, SQLException {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    NextGenOpportunityService nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.SIMPLE, EntitySource.MANUAL);
    // Exceptions from the update, such as OpportunityException, propagate to the caller unchanged.
    OpportunityFullDTO dto = nextGenOpportunityService.updateOpportunity(entityRequest, workspaceId);
    final BaseOpportunityResponse response = opportunityResponseFactory.createResponse(EntitySource.MANUAL, dto);
    return ResponseEntity.ok(response);
  }

  @GetMapping("/track/{id}")
  public ResponseEntity<Boolean> trackEntity(@PathVariable("id") Integer id) throws SQLException, OpportunityException {
    // Access is validated first, then getOpportunityTypeAndSourceOrThrow is called only so that an
    // id missing from this workspace fails with OpportunityException; its result is discarded.
    nextgenEntityManager.validateNextgenEntityAccess(id);
    var context = contextManagerService.getContext();
    getOpportunityTypeAndSourceOrThrow(context.getWorkspaceId(), id);
    // The Boolean comes straight from the service; the username is passed so it can be recorded
    // against the tracking.
    return ResponseEntity.ok(opportunityService.trackEntityByWorkspaceIdAndEntityId(context.getWorkspaceId(), id, context.getUsername()));
  }

  @PostMapping(value = "/opportunity/count", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> countOpportunities(@RequestBody TrackedEntitiesRequest request) {
    // Returned as plain text, so a count of 42 is sent as the string "42" rather than a JSON
    // number.
    return ResponseEntity.ok(String.valueOf(opportunityService.countAllTrackedForWorkspace(contextManagerService.getContext().getWorkspaceId(), request)));
  }

  /**
   * Delete an opportunity in the current workspace.
   */
  @DeleteMapping("/opportunity/{id}")
  public ResponseEntity<Void> deleteOpportunity(@PathVariable("id") int id)
      throws SQLException, OpportunityException {
    // Replies with 204 No Content and an empty body on success; any exception from the service
    // propagates instead.
    Context context = contextManagerService.getContext();
    this.opportunityService.deleteOpportunity(context.getWorkspaceId(), id);
    return ResponseEntity.noContent().build();
  }

  /**
   * Pre-flight check for the delete flow.
   */
  @GetMapping("/opportunity/{id}/delete-check")
  public ResponseEntity<OpportunityDeleteCheckResponse> checkDelete(
      @PathVariable int id) {
    Context context = contextManagerService.getContext();
    // The username is passed along with the workspace and id, so the result may depend on the
    // caller as well as on the opportunity.
    OpportunityDeleteCheckResponse result = opportunityService.checkOpportunityDelete(
        context.getWorkspaceId(), id, context.getUsername());
    return ResponseEntity.ok(result);
  }

  /**
   * Archives the opportunity in the current workspace without deleting it.
   */
  @PostMapping("/opportunity/{id}/archive")
  public ResponseEntity<Void> archiveOpportunity(
      @PathVariable int id
  ) throws OpportunityAlreadyArchivedException, OpportunityNotFoundException, SQLException,
      ProposalNotFoundException, ProposalAlreadyArchivedException {
    Context ctx = contextManagerService.getContext();
    // The throws clause includes proposal exceptions, so archiving can fail on the state of a
    // related proposal as well as on the opportunity itself. The trailing true is passed through
    // unchanged to the service.
    opportunityService.archive(ctx.getWorkspaceId(), id, ctx.getUsername(), true);
    return ResponseEntity.noContent().build();
  }

  /**
   * Brings an archived opportunity back. The inverse of {@link #archiveOpportunity}.
   */
  @PostMapping("/opportunity/{id}/unarchive")
  public ResponseEntity<Void> unarchiveOpportunity(
      @PathVariable int id) throws OpportunityNotArchivedException, OpportunityNotFoundException, SQLException {
    Context ctx = contextManagerService.getContext();
    // Unlike archive, no extra flag is passed; the declared OpportunityNotArchivedException covers
    // a call on an opportunity that is not archived.
    opportunityService.unarchive(ctx.getWorkspaceId(), id, ctx.getUsername());
    return ResponseEntity.noContent().build();
  }

  /**
   * Summary of the tracked opportunities in the current workspace.
   */
  @GetMapping("/entities/tracked/summary")
  public ResponseEntity<TrackedOpportunitySummaryDTO> getTrackedOpportunitiesSummary() {
    int workspace = contextManagerService.getContext().getWorkspaceId();
    // The summary is computed entirely by the service for the caller's workspace; this handler
    // adds no filtering.
    return ResponseEntity.ok(opportunityService.summarizeTrackedForWorkspace(workspace));
  }

  /**
   * Fetches all opportunities that have been archived in the current workspace.
   * The response structure matches /entities/allTracked.
   */
  @GetMapping("/entities/allArchived")
  public ResponseEntity<List<BaseOpportunityResponse>> getArchivedOpportunities() {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    // Uses the same mapping as the tracked list, so the same valueOf rules apply: an unknown
    // stored source string throws and fails the whole response.
    var entities = opportunityService.listArchived(workspaceId);
    List<BaseOpportunityResponse> responses = entities.stream()
      .map(entity -> opportunityResponseFactory.createResponse(
        EntitySource.valueOf(entity.getOpportunityDTO().getOpportunitySource()),
        entity,
        entity.getOpportunityDTO().getId()
      ))
      .toList();
    return ResponseEntity.ok(responses);
  }
}
