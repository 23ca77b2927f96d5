/*
 * Manages proposal outlines for a resolved owner. Outlines are created either by asynchronous AI
 * generation or synchronously from manual data, read back as flat structures or parent-linked
 * trees, edited under a lock, and kept in step with writing documents. Generation inserts a
 * PENDING outline row and returns at once. The AI strategy then runs on a fixed thread pool,
 * reports progress over an SSE flow named PROPOSAL_OUTLINE_PREFIX plus the outline id, and writes
 * the result JSON and item rows when done. Item rows carry level and orderIndex; parent links are
 * recomputed from those two values after inserts and merges, and tree views are rebuilt from the
 * parent links. init must run before any generation, since it creates the executor and the
 * semaphore that limits concurrent large requests.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManager;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.proposaloutline.converter.OutlineStructureConverter;
import com.calvitra.proposaloutline.dto.CreateManualProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.DocumentSyncResultDto;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.proposaloutline.dto.OutlineDocumentSyncDto;
import com.calvitra.proposaloutline.dto.OutlineItemNotesDto;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemTreeDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemsResponseDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.StartWritingResponseDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsRequestDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsResponseDto;
import com.calvitra.proposaloutline.dto.TitleUpdateEntry;
import com.calvitra.proposaloutline.exception.NonActionableReason;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineContentException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.OutlineParsingException;
import com.calvitra.proposaloutline.exception.OutlineValidationException;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.owner.OutlineDocumentSourceRegistry;
import com.calvitra.proposaloutline.owner.OutlineOwner;
import com.calvitra.proposaloutline.owner.OutlineOwnerResolverRegistry;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.strategy.GenerationResult;
import com.calvitra.proposaloutline.strategy.ProposalOutlineCreationStrategy;
import com.calvitra.proposaloutline.strategy.ProposalOutlineStrategyFactory;
import com.calvitra.sse.service.EnhancedSseService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalOutlineService {

    /**
     * Prefix of not-found messages. Callers append the owner type, a space and the owner id, so
     * every not-found error for an owner has the same shape.
     */
    public static final String OUTLINE_NOT_FOUND_MESSAGE = "No outline found for owner=";

    /**
     * Used by waitForSseConnection only when the injected sseConnectionTimeoutMs is null.
     */
    private static final long DEFAULT_SSE_CONNECTION_TIMEOUT_MS = 5000L; // Default 5 seconds

    /**
     * Only labels truncation warnings in the log; the stored column is not named by it.
     */
    private static final String FIELD_TITLE = "title";
    /**
     * These three keys form the notes JSON object written by buildNotesMap and read back by
     * convertRecordToFlatSection and convertItemToTreeDto. Renaming one makes notes already stored
     * under the old key invisible to readers.
     */
    private static final String KEY_COMPLIANCE_NOTES = "complianceNotes";
    private static final String KEY_SOW_REQUIREMENTS = "sowRequirements";
    private static final String KEY_EVALUATION_FACTOR = "evaluationFactor";
    /**
     * SSE flow ids are this prefix followed by the outline id; for example, outline 42 streams on
     * flow proposal-outline-42. Generation, cleanup and the connection wait must all build the id
     * the same way, or events and waits target different flows.
     */
    public static final String PROPOSAL_OUTLINE_PREFIX = "proposal-outline-";

    /**
     * Resolves an owner type and id within a workspace. Nearly every public method calls it first,
     * before touching outline rows.
     */
    private final OutlineOwnerResolverRegistry ownerResolverRegistry;
    /**
     * Per owner type, supplies the documents an owner may use and creates writing documents for
     * startWriting.
     */
    private final OutlineDocumentSourceRegistry documentSourceRegistry;
    private final ProposalOutlineRepository outlineRepository;
    private final ProposalOutlineItemRepository outlineItemRepository;
    private final ProposalOutlineSseService sseService;
    private final EnhancedSseService enhancedSseService;
    /**
     * Supplies the effective lock state consulted when building responses and before any
     * structural edit.
     */
    private final ProposalOutlineLockService lockService;
    private final ProposalOutlineStrategyFactory strategyFactory;
    private final OutlineStructureConverter structureConverter;
    private final ObjectMapper objectMapper;
    private final OutlineDocumentSyncService outlineDocumentSyncService;
    /**
     * Links new or moved outline items to documents after updateOutline merges the items.
     */
    private final OutlineAutoLinkService outlineAutoLinkService;
    protected final IntercomService intercomService;
    protected final WorkspaceActivityService workspaceActivityService;

    /**
     * Used only to count paragraphs across the requested documents, which decides whether a
     * generation run needs a large-document permit.
     */
    @Autowired
    private NextgenDocumentParagraphRepository paragraphRepository;

    /**
     * Number of worker threads that run generation tasks. Requests beyond this number wait in the
     * executor's queue.
     */
    @Value("${proposal.outline.thread-pool-size:3}")
    private int threadPoolSize;

    /**
     * Number of permits in largeDocumentSemaphore, that is, how many requests over 1000 paragraphs
     * may generate at the same time.
     */
    @Value("${proposal.outline.max-concurrent-large-docs:2}")
    private int maxConcurrentLargeDocs;

    /**
     * Null until init runs. Every processOutlineAsync task is submitted to this executor.
     */
    private ExecutorService executorService;

    /**
     * Shared by all generation tasks. A permit is taken only for large requests and released in
     * the task's finally block.
     */
    private Semaphore largeDocumentSemaphore;

    /**
     * SpEL default of 5000 ms. A blank property yields null, in which case
     * DEFAULT_SSE_CONNECTION_TIMEOUT_MS applies.
     */
    @Value("${proposal.outline.sse.connection.timeout.ms:#{5000}}")
    private Long sseConnectionTimeoutMs;

    @PostConstruct
    public void init() {
        // Both objects depend on the @Value fields, so they can only be created after injection,
        // which @PostConstruct guarantees.
        this.executorService = Executors.newFixedThreadPool(threadPoolSize);
        this.largeDocumentSemaphore = new Semaphore(maxConcurrentLargeDocs);
        log.info("ProposalOutlineService initialized: threadPoolSize={}, maxConcurrentLargeDocs={}",
                threadPoolSize, maxConcurrentLargeDocs);
    }

    /**
     * Stops new submissions and gives running generations up to 60 seconds. After that,
     * shutdownNow interrupts them, which a task blocked on the semaphore sees as an
     * InterruptedException.
     */
    @PreDestroy
    public void shutdown() {
        log.info("Shutting down ProposalOutlineService executor service");
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                    log.warn("Executor service did not terminate gracefully, forcing shutdown");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.warn("Executor service shutdown interrupted, forcing shutdown");
                executorService.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so the container's
                // own shutdown still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Transactional
    public GenerateProposalOutlineResponseDto generateProposalOutline(
            GenerateProposalOutlineRequestDto request,
            Integer workspaceId,
            java.util.function.BiConsumer<ProposalOutlineEventType, String> notify)
            throws SQLException {

        // The owner is resolved before any check, so an owner that cannot be resolved fails before
        // documents are looked up or rows are written.
        OutlineOwnerType ownerType = OutlineOwnerType.fromString(request.getOwnerType());
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, request.getOwnerId(), workspaceId);

        log.info("Generating proposal outline for ownerType={}, ownerId={}, workspaceId={}, documentIds={}",
                owner.typeAsString(), owner.id(), workspaceId, request.getDocumentIds());

        // Every requested document id must be among the owner's documents. Any stranger id rejects
        // the whole request with INVALID_DOCUMENTS.
        validateDocuments(owner, request.getDocumentIds(), workspaceId);
        // With rejectCompleted true, both an in-progress and a completed outline block a new one.
        // Rows in other statuses, such as FAILED, do not block.
        validateNoActiveOutline(owner, true);

        // May be null when no context is available. It is then stored as createdBy and passed on
        // to the event and activity calls.
        String currentUsername = getCurrentUsername();

        ProposalOutline outlineEntity = new ProposalOutline();
        outlineEntity.setOwnerType(owner.typeAsString());
        outlineEntity.setOwnerId(owner.id());
        outlineEntity.setWorkspaceId(workspaceId);
        outlineEntity.setProcessingStatus(ProcessingStatus.PENDING.toDbString());
        outlineEntity.setCreatedDate(OffsetDateTime.now());
        outlineEntity.setCreatedBy(currentUsername);

        // The returned entity carries the generated id, which names the SSE flow and is handed to
        // the async task.
        ProposalOutline created = outlineRepository.create(outlineEntity);
        Integer outlineId = created.getId();

        log.info("Created outline record with id={}, status=PENDING", outlineId);

        intercomService.sendUserEvent(currentUsername, IntercomEvents.CREATE_PROPOSAL_OUTLINE.toString(), new Date());

        // Activity code 125 is recorded here and in manual creation; deleteOutline records 126.
        workspaceActivityService.logWorkspaceActivity(workspaceId, currentUsername, null, null, null, 125);

        String flowId = PROPOSAL_OUTLINE_PREFIX + outlineId;

        // Clear any existing messages for this flow to prevent duplicate event delivery
        sseService.clearFlowMessages(flowId);

        // All progress of the async run reaches clients through this callback, which broadcasts
        // each event to the outline's flow.
        var sseNotify = (java.util.function.BiConsumer<ProposalOutlineEventType, String>) (type, msg) -> {
            log.debug("Broadcasting outline event to flowId={}: type={}, message={}", flowId, type, msg);
            sseService.broadcastToFlow(flowId, type, msg);
        };

        // Runs on the executor and does not block. The response below therefore always reports
        // PENDING, even if the task has already moved further.
        processOutlineAsync(outlineId, owner, request.getDocumentIds(), workspaceId, sseNotify);

        return GenerateProposalOutlineResponseDto.builder()
                .outlineId(outlineId)
                .ownerType(owner.typeAsString())
                .ownerId(owner.id())
                .status(ProcessingStatus.PENDING)
                .createdDate(created.getCreatedDate())
                .createdBy(created.getCreatedBy())
                .message("Outline generation started successfully")
                .build();
    }

    @Transactional
    public GenerateProposalOutlineResponseDto createManualProposalOutline(
            CreateManualProposalOutlineRequestDto request,
            Integer workspaceId) {

        // Same order as AI generation: resolve, then conflict check. There is no document
        // validation, because manual data names no source documents.
        OutlineOwnerType ownerType = OutlineOwnerType.fromString(request.getOwnerType());
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, request.getOwnerId(), workspaceId);

        log.info("Creating manual proposal outline for ownerType={}, ownerId={}, workspaceId={}",
                owner.typeAsString(), owner.id(), workspaceId);

        // Creation stops here when an outline is in progress or completed for this owner.
        validateNoActiveOutline(owner, true);

        // Use Strategy Pattern to create outline with manual strategy
        var context = ProposalOutlineCreationStrategy.CreateOutlineContext.forManualCreation(
                owner,
                request.getOutlineData()
        );

        // No SSE flow exists for manual creation, so strategy events are only logged.
        var notify = (java.util.function.BiConsumer<ProposalOutlineEventType, String>) (type, msg) -> log.debug("Manual outline event: type={}, message={}", type, msg);

        // Runs synchronously and validates the submitted structure. A validation exception
        // propagates before any outline row is written.
        GenerationResult result = strategyFactory.getManualStrategy().createOutline(context, notify);

        // Extract validated outline structure
        FlatOutlineStructureDto validatedOutline = result.outlineStructure();

        String currentUsername = getCurrentUsername();

        ProposalOutline outlineEntity = new ProposalOutline();
        outlineEntity.setOwnerType(owner.typeAsString());
        outlineEntity.setOwnerId(owner.id());
        outlineEntity.setWorkspaceId(workspaceId);
        outlineEntity.setProcessingStatus(ProcessingStatus.COMPLETED.toDbString());
        outlineEntity.setCreatedDate(OffsetDateTime.now());
        outlineEntity.setCreatedBy(currentUsername);

        ProposalOutline created = outlineRepository.create(outlineEntity);
        Integer outlineId = created.getId();

        log.info("Created manual outline record with id={}, status=COMPLETED", outlineId);

        // The validated structure is also stored as outlineData JSON, although read paths rebuild
        // the structure from item rows.
        JSONB outlineDataJsonb = toJsonb(validatedOutline);
        // An empty JSON object stands in for the section mapping and the risks.
        // mapEntityToResponse treats "{}" as having no risks.
        JSONB emptyJsonb = JSONB.valueOf("{}");

        // The row was already created as COMPLETED; this call adds the JSON columns while keeping
        // that status.
        updateOutlineWithResults(outlineId, outlineDataJsonb, emptyJsonb, emptyJsonb, ProcessingStatus.COMPLETED.toDbString());

        try {
            // Items are inserted as new rows with createdBy set to the current user, then parent
            // links are filled in by updateParentIds.
            parseAndSaveFlatOutlineItems(outlineId, validatedOutline, currentUsername);
            log.info("Successfully saved outline items for manual outline id={}", outlineId);

            // The user event and activity entry are sent only once items were saved. A failure in
            // the block skips them but still returns COMPLETED.
            intercomService.sendUserEvent(currentUsername, IntercomEvents.CREATE_PROPOSAL_OUTLINE.toString(), new Date());

            workspaceActivityService.logWorkspaceActivity(workspaceId, currentUsername, null, null, null, 125);

        } catch (Exception e) {
            // Errors are logged and swallowed, so the outline row stays COMPLETED even if it has
            // no items.
            log.error("Failed to save outline items for manual outline id={}", outlineId, e);
        }

        return GenerateProposalOutlineResponseDto.builder()
                .outlineId(outlineId)
                .ownerType(owner.typeAsString())
                .ownerId(owner.id())
                .status(ProcessingStatus.COMPLETED)
                .createdDate(created.getCreatedDate())
                .createdBy(created.getCreatedBy())
                .message("Manual outline created successfully")
                .build();
    }

    @Transactional
    public GenerateProposalOutlineResponseDto regenerateProposalOutline(
            GenerateProposalOutlineRequestDto request,
            Integer workspaceId,
            java.util.function.BiConsumer<ProposalOutlineEventType, String> notify) throws SQLException {

        // Regeneration replaces a completed outline but still refuses while a generation is in
        // progress.
        OutlineOwnerType ownerType = OutlineOwnerType.fromString(request.getOwnerType());
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, request.getOwnerId(), workspaceId);

        log.info("Regenerating proposal outline for ownerType={}, ownerId={}, workspaceId={}",
                owner.typeAsString(), owner.id(), workspaceId);

        // rejectCompleted false lets a COMPLETED outline through, because it is deleted below.
        validateNoActiveOutline(owner, false);

        // Deletion must happen first, because generateProposalOutline re-runs
        // validateNoActiveOutline with rejectCompleted true. It calls that method on this object,
        // so it shares this transaction and sees the deletion.
        java.util.Optional<ProposalOutline> existingOutline = outlineRepository.findByOwner(owner.typeAsString(), owner.id());
        if (existingOutline.isPresent()) {
            // Built from a literal equal to PROPOSAL_OUTLINE_PREFIX, so it names the old outline's
            // flow.
            String oldFlowId = "proposal-outline-" + existingOutline.get().getId();
            sseService.clearFlowMessages(oldFlowId);

            // Deletion is by owner, not by outline id, so it removes whatever outline row the
            // owner has.
            outlineRepository.deleteByOwner(owner.typeAsString(), owner.id());
            log.info("Deleted existing outline for ownerType={}, ownerId={}", owner.typeAsString(), owner.id());
        }

        return generateProposalOutline(request, workspaceId, notify);
    }

    @Transactional(readOnly = true)
    public ProposalOutlineResponseDto getOutlineByOwner(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        // When no outline exists, the response still carries owner details and lock state, so
        // callers can tell an empty owner from a missing one.
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);

        log.debug("Retrieving outline for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        // When an outline is found, its structure is rebuilt from item rows and its risks are
        // parsed from JSON in mapEntityToResponse.
        java.util.Optional<ProposalOutline> entityOptional = outlineRepository.findByOwner(owner.typeAsString(), owner.id());

        ProposalOutlineResponseDto response;
        if (entityOptional.isPresent()) {
            response = mapEntityToResponse(entityOptional.get(), owner, workspaceId);
        } else {
            log.debug("No outline found for ownerType={}, ownerId={}", ownerType, ownerId);
            response = ProposalOutlineResponseDto.builder()
                    .ownerType(owner.typeAsString())
                    .ownerId(owner.id())
                    .ownerName(owner.name())
                    .workspaceId(workspaceId)
                    .build();
        }

        // Query effective lock state and populate response
        var lockState = lockService.getEffectiveLockState(ownerType, ownerId, workspaceId);
        // The lock fields are set on both branches, so a lock can be reported even when no outline
        // exists yet.
        response.setLocked(lockState.isLocked());
        response.setLockedBy(lockState.getLockedBy());
        response.setLockedAt(lockState.getLockedAt());
        String currentUsername = getCurrentUsername();
        // Is true only when a lock exists and the current username equals its holder. A null
        // username always gives false.
        response.setLockedByCurrentUser(
                lockState.isLocked() && currentUsername != null && currentUsername.equals(lockState.getLockedBy()));

        return response;
    }

    /**
     * Get current username from context (safely).
     */
    private String getCurrentUsername() {
        // Any exception from the context lookup is turned into null, so callers never fail here
        // and must accept a null username.
        try {
            return ContextManager.getContext().getUsername();
        } catch (Exception e) {
            log.debug("Could not get current username from context: {}", e.getMessage());
            return null;
        }
    }

    /**
     * List all outlines for a workspace.
     *
     * @param workspaceId workspace ID
     * @return list of outlines
     */
    @Transactional(readOnly = true)
    public List<ProposalOutlineResponseDto> listOutlinesByWorkspace(Integer workspaceId) {
        // Each listed outline triggers owner resolution and an item query through
        // mapEntityToResponse, so the cost grows with the number of outlines.
        log.debug("Listing outlines for workspaceId={}", workspaceId);

        List<ProposalOutline> entities = outlineRepository.findByWorkspaceId(workspaceId);

        // An outline whose owner fails to resolve is replaced by null and then filtered out, so
        // the list can be shorter than the stored rows.
        return entities.stream()
                .map(entity -> {
                    try {
                        OutlineOwnerType type = OutlineOwnerType.fromString(entity.getOwnerType());
                        OutlineOwner owner = ownerResolverRegistry.resolve(type, entity.getOwnerId(), workspaceId);

                        return mapEntityToResponse(entity, owner, workspaceId);
                    } catch (Exception e) {
                        log.warn("Could not resolve owner for outline id={}: {}", entity.getId(), e.getMessage());
                        // Skip entries whose owner cannot be resolved
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    public List<ProposalDocumentInfoDto> getDocumentsForOwner(
            OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        // The resolved owner is not used, but the call runs before the document lookup, so
        // resolution failures come first.
        ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        // Returns the documents an owner may use. validateDocuments checks generation requests
        // against the same provider.
        return documentSourceRegistry.get(ownerType).findDocuments(ownerId, workspaceId);
    }

    @Transactional
    public void deleteOutline(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) throws SQLException {
        // Missing outlines raise OutlineNotFoundException, so deleting twice fails on the second
        // call.
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        log.info("Deleting outline for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        ProposalOutline existing = outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .orElseThrow(() -> new OutlineNotFoundException(OUTLINE_NOT_FOUND_MESSAGE + ownerType + " " + ownerId));

        // Removes the owner's outline row; the user event and activity code 126 follow only after
        // a successful delete.
        outlineRepository.deleteByOwner(owner.typeAsString(), owner.id());
        log.info("Successfully deleted outline for ownerType={}, ownerId={}", existing.getOwnerType(), existing.getOwnerId());

        String currentUsername = getCurrentUsername();

        intercomService.sendUserEvent(currentUsername, IntercomEvents.DELETED_PROPOSAL_OUTLINE.toString(), new Date());

        workspaceActivityService.logWorkspaceActivity(workspaceId, currentUsername, null, null, null, 126);
    }

    @Transactional
    public ProposalOutlineResponseDto updateOutline(
            OutlineOwnerType ownerType, Integer ownerId, FlatOutlineStructureDto newOutline,
            OutlineDocumentSyncDto documentSync,
            String username, Integer workspaceId) throws ProposalOutlineLockedException {
        // Order matters: the outline must exist, the caller must hold the lock, and the structure
        // must validate before any item row is changed.
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        log.info("Updating outline for ownerType={}, ownerId={}, username={}, workspaceId={}",
                ownerType, ownerId, username, workspaceId);

        // Step 1: Blocking validations (throws on failure)
        ProposalOutline existing = outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .orElseThrow(() -> new OutlineNotFoundException(OUTLINE_NOT_FOUND_MESSAGE + ownerType + " " + ownerId));
        // This id scopes every item query, delete and insert in the merge below.
        Integer outlineId = existing.getId();

        // Throws when there is no lock or another user holds it; username must be non-null.
        validateLockOwnership(ownerType, ownerId, username, workspaceId);
        // Uses the manual strategy's rules, so edited outlines must pass the same checks as
        // manually created ones.
        validateFlatOutlineStructure(newOutline);

        // Steps 2+3: Merge outline items (returns new item IDs)
        List<ProposalOutlineItem> existingItems = outlineItemRepository.findByProposalOutlineId(outlineId, workspaceId);
        // Keyed by item id. The merge uses it to carry document links and creation data over to
        // updated rows.
        Map<Integer, ProposalOutlineItem> existingItemsById = existingItems.stream()
            .collect(Collectors.toMap(ProposalOutlineItem::getId, item -> item));

        // Detect moved items from the request before the merge
        Set<Integer> movedItemIds = outlineAutoLinkService.detectMovedItemIds(newOutline, existingItemsById);

        // Moves were detected beforehand against the stored rows, since the merge overwrites those
        // rows. The merge returns only the ids of newly inserted items.
        Set<Integer> newItemIds = mergeOutlineItems(outlineId, newOutline, existingItems, existingItemsById, workspaceId, username);

        // Post-update: auto-link new/moved items to documents
        if (!newItemIds.isEmpty() || !movedItemIds.isEmpty()) {
            // Runs only when something was added or moved; pure edits and deletions never
            // auto-link.
            outlineAutoLinkService.autoLinkItemsToDocuments(outlineId, newItemIds, movedItemIds, workspaceId, username);
        }

        // Keeps the stored JSON columns as they were and sets status COMPLETED. The edited
        // structure lives in the item rows, not in outlineData.
        outlineRepository.updateOutlineData(outlineId, existing.getOutlineData(),
            existing.getSectionMapping(), existing.getRisksAndAmbiguities(),
            ProcessingStatus.COMPLETED.toDbString());
        log.info("Successfully updated outline for ownerType={}, ownerId={}", ownerType, ownerId);

        // Step 4: Optional document sync (outside try/catch — failures propagate)
        DocumentSyncResultDto syncResult = null;
        // Document sync is optional and runs after the outline changes. Its exceptions propagate
        // out of this transactional method.
        if (documentSync != null) {
            log.info("Applying outline-to-document sync for ownerType={}, ownerId={}", ownerType, ownerId);
            syncResult = outlineDocumentSyncService.applyChanges(documentSync, username);
        }

        // The response is re-read, so it reflects the merged items and the current lock state.
        ProposalOutlineResponseDto response = getOutlineByOwner(ownerType, ownerId, workspaceId);
        if (syncResult != null) {
            response.setDocumentSyncResults(syncResult);
        }
        return response;
    }

    private void validateLockOwnership(OutlineOwnerType ownerType, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        // Both checks read the same effective lock state: first whether any lock exists, then
        // whether this user holds it.
        var lockState = lockService.getEffectiveLockState(ownerType, ownerId, workspaceId);

        if (!lockState.isLocked()) {
            log.warn("Update attempt on unlocked outline: ownerType={}, ownerId={}, username={}",
                    ownerType, ownerId, username);
            throw new ProposalOutlineLockedException("Outline must be locked before editing. Please acquire a lock first.");
        }

        // username must be non-null here; a lock held by someone else raises an error that names
        // its holder.
        if (!username.equals(lockState.getLockedBy())) {
            log.warn("Update attempt by non-owner: ownerType={}, ownerId={}, username={}, lockedBy={}",
                    ownerType, ownerId, username, lockState.getLockedBy());
            throw new ProposalOutlineLockedException(
                    "Outline is currently being edited by " + lockState.getLockedBy());
        }
    }

    private void validateFlatOutlineStructure(FlatOutlineStructureDto outline) {
        // Delegate validation to the manual strategy
        strategyFactory.getManualStrategy().validateFlatOutlineStructure(outline);
    }

    /**
     * Merges the new outline structure into the existing proposal_outline_item table.
     * - Items whose id matches an existing row are updated in-place (preserving nextgen_document_id).
     * - Items without an id (or with an unknown id) are inserted as new rows.
     * - Existing rows whose id is absent from the request are deleted.
     *
     * @return the set of newly inserted item IDs (empty for updates-only flows)
     */
    private Set<Integer> mergeOutlineItems(
            Integer outlineId, FlatOutlineStructureDto newOutline,
            List<ProposalOutlineItem> existingItems,
            Map<Integer, ProposalOutlineItem> existingItemsById,
            Integer workspaceId, String username) {

        // Delete items that were removed
        Set<Integer> existingItemIds = existingItems.stream()
            .map(ProposalOutlineItem::getId)
            .collect(Collectors.toSet());
        // Request ids that match no existing row do not affect deletion; they only lead to inserts
        // later. For example, existing ids {1,2,3} and request ids {1,3,99} delete row 2.
        Set<Integer> requestItemIds = collectFlatItemIds(newOutline);
        Set<Integer> idsToDelete = new HashSet<>(existingItemIds);
        // What remains are existing rows absent from the request; they are deleted before the
        // upsert so later inserts never collide with them.
        idsToDelete.removeAll(requestItemIds);

        if (!idsToDelete.isEmpty()) {
            log.info("Deleting {} orphaned outline items for outlineId={}", idsToDelete.size(), outlineId);
            outlineItemRepository.batchDeleteByIds(idsToDelete, outlineId, workspaceId);
        }

        // Upsert items
        List<ProposalOutlineItem> insertedItems = mergeAndSaveFlatOutlineItems(
            outlineId, newOutline, existingItemIds, existingItemsById, username);
        // New rows are built without a parent id. updateParentIds then fills parent links from
        // level and order for rows whose parent_id is null.
        updateParentIds(outlineId);

        // Reads ids from the inserted objects, so batchInsert must fill in generated ids for this
        // set to be complete.
        return insertedItems.stream().map(ProposalOutlineItem::getId).collect(Collectors.toSet());
    }

    private Set<Integer> collectFlatItemIds(FlatOutlineStructureDto outline) {
        Set<Integer> ids = new HashSet<>();
        // A null section list yields an empty set. Only ids are collected; validation happens
        // elsewhere.
        if (outline.getSections() == null) return ids;
        for (FlatOutlineSectionDto section : outline.getSections()) {
            if (section.getId() != null) {
                ids.add(section.getId());
            }
        }
        return ids;
    }

    /**
     * Upserts all items from a flat outline structure into the database.
     * Items with non-null IDs matching existing rows are batch-updated
     * (preserving nextgen_document_id).
     * Items without IDs or with unknown IDs are batch-inserted as new rows.
     *
     * @return the list of newly inserted items (empty for updates-only flows)
     */
    private List<ProposalOutlineItem> mergeAndSaveFlatOutlineItems(
            Integer outlineId, FlatOutlineStructureDto outline,
            Set<Integer> existingIds,
            Map<Integer, ProposalOutlineItem> existingItemsById,
            String username) {

        // Continuing the merge example, request ids {1,3,null} against existing {1,2,3} produce
        // two updates (1 and 3) and one insert.
        List<ProposalOutlineItem> itemsToInsert = new ArrayList<>();
        List<ProposalOutlineItem> itemsToUpdate = new ArrayList<>();

        // createOrUpdateFlatSectionItem sets an id only for known ids, so the test below
        // classifies exactly as that method did.
        for (FlatOutlineSectionDto section : outline.getSections()) {
            ProposalOutlineItem item = createOrUpdateFlatSectionItem(
                outlineId, section, existingIds, existingItemsById, username);
            // Known ids are updated; an id the table does not hold is dropped by the builder, and
            // the row is inserted fresh.
            if (item.getId() != null && existingIds.contains(item.getId())) {
                itemsToUpdate.add(item);
            } else {
                itemsToInsert.add(item);
            }
        }

        if (!itemsToInsert.isEmpty()) {
            log.info("Inserting {} new outline items for outlineId={}", itemsToInsert.size(), outlineId);
            // After this call, mergeOutlineItems reads each object's id, so batchInsert is
            // expected to populate generated ids.
            outlineItemRepository.batchInsert(itemsToInsert);
        }

        if (!itemsToUpdate.isEmpty()) {
            log.info("Updating {} existing outline items for outlineId={}", itemsToUpdate.size(), outlineId);
            outlineItemRepository.batchUpdateItems(itemsToUpdate);
        }

        return itemsToInsert;
    }

    /**
     * Builds a fresh item for every section. The title is cut to 500 characters, the page limit to
     * 200, and notes become null when all three note fields are empty.
     */
    private ProposalOutlineItem createOrUpdateFlatSectionItem(
            Integer outlineId, FlatOutlineSectionDto section,
            Set<Integer> existingIds,
            Map<Integer, ProposalOutlineItem> existingItemsById,
            String username) {

        // Build notes JSONB
        Map<String, String> notesMap = buildNotesMap(section.getComplianceNotes(),
                section.getSowRequirements(), section.getEvaluationFactor());
        org.jooq.JSONB notes = notesMap.isEmpty() ? null : toJsonb(notesMap);

        // Build ProposalOutlineItem — update in-place or create new
        ProposalOutlineItem item = new ProposalOutlineItem();
        item.setProposalOutlineId(outlineId);
        item.setTitle(truncateField(FIELD_TITLE, section.getTitle(), 500));
        item.setLevel(section.getLevel());
        item.setOrderIndex(section.getOrderIndex());
        item.setPageLimit(truncateField("page_limit", section.getPageLimit(), 200));
        item.setNotes(notes);

        // Only ids already in the outline are kept. Their document link, created date and creator
        // are copied from the stored row, so an edit never unlinks a document.
        if (section.getId() != null && existingIds.contains(section.getId())) {
            item.setId(section.getId());
            ProposalOutlineItem existing = existingItemsById.get(section.getId());
            if (existing != null) {
                item.setNextgenDocumentId(existing.getNextgenDocumentId());
                item.setCreatedDate(existing.getCreatedDate());
                item.setCreatedBy(existing.getCreatedBy());
            }
        } else {
            // New rows get the editing user as creator and no document link, which makes them
            // candidates for auto-linking.
            item.setCreatedBy(username);
        }

        return item;
    }

    /**
     * Get outline items as hierarchical tree structure for sidebar display.
     * Reads from proposal_outline_item table and builds tree based on parent_id.
     *
     * @param ownerType the owner type
     * @param ownerId the owner ID
     * @param workspaceId current workspace
     * @return hierarchical tree structure of outline items
     */
    @Transactional(readOnly = true)
    public ProposalOutlineItemsResponseDto getOutlineItemsTree(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        // Missing outlines raise OutlineNotFoundException; an outline with no items returns an
        // empty item list instead.
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);

        log.debug("Building outline items tree for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        // Step 1: Get the proposal outline
        ProposalOutline outline = outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .orElseThrow(() -> new OutlineNotFoundException(OUTLINE_NOT_FOUND_MESSAGE + ownerType + " " + ownerId));

        Integer outlineId = outline.getId();

        // Step 2: Fetch all items of the outline
        List<ProposalOutlineItem> allItems = outlineItemRepository.findByProposalOutlineId(outlineId, workspaceId);

        if (allItems.isEmpty()) {
            log.info("No outline items found for ownerType={}, ownerId={}", ownerType, ownerId);
            return ProposalOutlineItemsResponseDto.builder()
                    .proposalOutlineId(outlineId)
                    .items(new ArrayList<>())
                    .build();
        }

        // Step 3: Build tree structure from flat list
        List<ProposalOutlineItemTreeDto> rootItems = buildItemsTree(allItems);

        log.debug("Built tree with {} root items for ownerType={}, ownerId={}", rootItems.size(), ownerType, ownerId);

        return ProposalOutlineItemsResponseDto.builder()
                .proposalOutlineId(outlineId)
                .items(rootItems)
                .build();
    }

    /**
     * Creates one writing document for an item, and optionally for its unlinked descendants, then
     * links every included item to it. The item list must be in outline order for the subtree scan
     * to work.
     */
    @Transactional
    public StartWritingResponseDto startWriting(OutlineOwnerType ownerType, Integer ownerId,
                                                 Integer itemId, boolean allSections, Integer workspaceId) {
        OutlineOwner owner = ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);
        log.info("Starting writing for ownerType={}, ownerId={}, itemId={}, allSections={}, workspaceId={}",
                ownerType, ownerId, itemId, allSections, workspaceId);

        // Step 1: Get the proposal outline
        ProposalOutline outline = outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .orElseThrow(() -> new OutlineNotFoundException(OUTLINE_NOT_FOUND_MESSAGE + ownerType + " " + ownerId));

        // Step 2: Fetch all items ordered hierarchically
        List<ProposalOutlineItem> allItems = outlineItemRepository.findByProposalOutlineId(outline.getId(), workspaceId);

        // Find the target item
        ProposalOutlineItem targetItem = allItems.stream()
                .filter(item -> item.getId().equals(itemId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Outline item not found: itemId=" + itemId));

        // Guard: reject if target is already linked
        if (targetItem.getNextgenDocumentId() != null) {
            // Only the target must be unlinked; descendants that are already linked are skipped
            // below instead of failing the call.
            throw new IllegalStateException("Outline item is already linked to document: " + targetItem.getNextgenDocumentId());
        }

        // Step 3: Determine which items to include in the document
        List<ProposalOutlineItem> itemsToInclude = new ArrayList<>();
        itemsToInclude.add(targetItem);

        if (allSections) {
            // The scan starts after the target and stops at the first item whose level is not
            // deeper. For example, with the target at level 2, items at levels 3, 3, 2 include the
            // first two and stop at the third.
            int targetIndex = allItems.indexOf(targetItem);
            int targetLevel = targetItem.getLevel();

            for (int i = targetIndex + 1; i < allItems.size(); i++) {
                ProposalOutlineItem candidate = allItems.get(i);
                if (candidate.getLevel() <= targetLevel) {
                    break; // Left the target subtree
                }
                // Skip already-linked items
                if (candidate.getNextgenDocumentId() == null) {
                    // A linked descendant is skipped, but the scan continues past it, so its own
                    // unlinked children can still be included.
                    itemsToInclude.add(candidate);
                }
            }
        }

        // Step 4: Build HTML content for the new document
        String htmlContent = structureConverter.buildStartWritingHtml(
                itemsToInclude, targetItem.getLevel(), this::parseNotesJsonb);

        // Sanitize title for document filename
        String documentTitle = sanitizeTitleForDocument(targetItem.getTitle());

        // The builder receives parseNotesJsonb, so item notes are read with the same rules as
        // elsewhere in this service.
        try {
            // Step 5: Create document via provider
            DocumentEditor document = documentSourceRegistry.get(owner.type())
                    .createWritingDocument(owner.id(), documentTitle, htmlContent);

            // Step 6: Link all included items to the new document
            List<Integer> linkedItemIds = itemsToInclude.stream()
                    .map(ProposalOutlineItem::getId)
                    .toList();
            // Every included id is linked to the new document's id in one batch.
            outlineItemRepository.batchLinkDocument(linkedItemIds, document.getId(), workspaceId);

            log.info("Created document id={} and linked {} outline items for ownerType={}, ownerId={}",
                    document.getId(), linkedItemIds.size(), ownerType, ownerId);

            return StartWritingResponseDto.builder()
                    .documentId(document.getId())
                    .documentTitle(document.getTitle())
                    .linkedItemIds(linkedItemIds)
                    .build();

        } catch (IOException | SQLException | Docx4JException e) {
            log.error("Failed to create document for start writing: ownerType={}, ownerId={}, itemId={}",
                    ownerType, ownerId, itemId, e);
            // Checked creation failures are rethrown as unchecked, which makes Spring roll back
            // this transaction by default.
            throw new IllegalStateException("Failed to create document for writing", e);
        }
    }

    /**
     * Sanitize an outline section title for use as a document filename.
     */
    private String sanitizeTitleForDocument(String title) {
        // Null, blank, or a title stripped down to nothing all become "Untitled Section".
        if (title == null || title.isBlank()) {
            return "Untitled Section";
        }
        // Remove characters not allowed in filenames, collapse whitespace
        String sanitized = title.replaceAll("[^\\w &()+-.]", "")
                .replaceAll("\\s+", " ")
                .trim();
        // Characters outside the allowed class are removed and whitespace runs collapse. For
        // example, "Section 1: Scope/Approach" becomes "Section 1 ScopeApproach".
        return sanitized.isEmpty() ? "Untitled Section" : sanitized;
    }

    /**
     * Get all outline items linked to a specific document.
     *
     * @param ownerType the owner type
     * @param ownerId the owner ID
     * @param documentId the NextGen document ID
     * @return list of linked outline items (id, title, level)
     */
    public List<LinkedOutlineItemDto> getLinkedItems(OutlineOwnerType ownerType, Integer ownerId, Integer documentId, Integer workspaceId) {
        // The owner is resolved, but the item query below filters only by document id and
        // workspace.
        ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);

        log.debug("Fetching linked outline items for ownerType={}, ownerId={}, documentId={}, workspaceId={}",
                ownerType, ownerId, documentId, workspaceId);

        // Returns every item whose nextgen document id matches; an unlinked document yields an
        // empty list.
        List<ProposalOutlineItem> items = outlineItemRepository.findByNextgenDocumentId(documentId, workspaceId);

        return items.stream()
                .map(item -> LinkedOutlineItemDto.builder()
                        .id(item.getId())
                        .title(item.getTitle())
                        .level(item.getLevel())
                        .build())
                .toList();
    }

    /**
     * Batch update titles for multiple outline items.
     *
     * @param ownerType the owner type
     * @param ownerId the owner ID
     * @param updates list of item ID → new title pairs
     * @param workspaceId current workspace
     * @return number of rows actually updated
     */
    @Transactional
    public int batchUpdateItemTitles(OutlineOwnerType ownerType, Integer ownerId,
                                     List<TitleUpdateEntry> updates, Integer workspaceId) {
        // The owner is resolved for its checks only; the update below is keyed by item ids and
        // workspace.
        ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);

        log.info("Batch updating {} outline item titles for ownerType={}, ownerId={}, workspaceId={}",
                updates.size(), ownerType, ownerId, workspaceId);

        // The two lists are built in the same order from the same entries, so the i-th id gets the
        // i-th title.
        List<Integer> itemIds = updates.stream()
                .map(TitleUpdateEntry::getItemId)
                .toList();
        // Titles over 500 characters are cut; a null title stays null.
        List<String> titles = updates.stream()
                .map(u -> truncateField(FIELD_TITLE, u.getTitle(), 500))
                .toList();

        // Returns the repository's count, which can be lower than the number of entries when ids
        // do not match.
        return outlineItemRepository.batchUpdateTitles(itemIds, titles, workspaceId);
    }

    /**
     * Sync document headings to outline items.
     * Headings are matched to linked items by their outline item ID.
     * Headings without an outline item ID are created as new outline items.
     * Orphaned linked items (headings were removed) are deleted.
     *
     * @param ownerType the owner type
     * @param ownerId the owner ID
     * @param documentId the NextGen document ID
     * @param headings the heading data from the document
     * @param workspaceId current workspace
     * @param username the user performing the sync
     * @return response containing the mappings of created items
     */
    @Transactional
    public SyncHeadingsResponseDto syncHeadings(OutlineOwnerType ownerType, Integer ownerId,
                                                 Integer documentId,
                                                 List<SyncHeadingsRequestDto.HeadingEntry> headings,
                                                 Integer workspaceId, String username) {
        // The group of items linked to the document is taken as one contiguous block in order. Its
        // first item supplies the base order index and the parent id that the whole group hangs
        // under.
        ownerResolverRegistry.resolve(ownerType, ownerId, workspaceId);

        log.info("Syncing {} headings for ownerType={}, ownerId={}, documentId={}, workspaceId={}",
            headings.size(), ownerType, ownerId, documentId, workspaceId);

        // Fetch existing linked items
        List<ProposalOutlineItem> linkedItems = outlineItemRepository.findByNextgenDocumentId(documentId, workspaceId);

        // A document with no linked items is left alone, and no headings are turned into items.
        if (linkedItems.isEmpty()) {
            log.warn("No linked items found for documentId={}, skipping sync", documentId);
            return SyncHeadingsResponseDto.builder().createdItems(List.of()).build();
        }

        // Derive group-level metadata from the first linked item
        Integer outlineId = linkedItems.get(0).getProposalOutlineId();
        // Assumes the linked items come back sorted by order index, so the first item holds the
        // lowest slot of the group.
        int baseOrderIndex = linkedItems.get(0).getOrderIndex();
        // The parent of the first item is kept as the parent of the whole group.
        Integer rootParentId = linkedItems.get(0).getParentId();

        // Shift subsequent sections if the group size is changing (contiguous slot reservation)
        shiftOrderIndexesIfNeeded(outlineId, baseOrderIndex, linkedItems.size(), headings.size(), workspaceId);

        // Delete orphaned linked items and build lookup
        Set<Integer> requestIds = headings.stream()
            .map(SyncHeadingsRequestDto.HeadingEntry::getOutlineItemId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // Linked items whose id no heading references are deleted; headings without an id never
        // protect an item.
        int deletedCount = deleteOrphanedLinkedItems(linkedItems, requestIds, outlineId, workspaceId);
        // Built from all linked items, including the ones just deleted; no heading references
        // those, so they are never looked up.
        Map<Integer, ProposalOutlineItem> linkedItemsById = linkedItems.stream()
            .collect(Collectors.toMap(ProposalOutlineItem::getId, item -> item));

        // Classify heading entries into updates vs inserts
        HeadingSyncResult syncResult = classifyHeadingEntries(
            headings, linkedItemsById, outlineId, baseOrderIndex, documentId, username);

        // Persist changes: insert new items and batch-update existing ones
        persistHeadingSyncChanges(syncResult, documentId);

        // Fix parent IDs across the entire linked item group (updated + inserted items)
        List<ProposalOutlineItem> allGroupItems = new ArrayList<>();
        // The group now holds only surviving and new items, with order indexes base, base+1, and
        // so on.
        allGroupItems.addAll(syncResult.itemsToUpdate());
        allGroupItems.addAll(syncResult.itemsToInsert());
        // Sorting puts the new items into their slots, so parent links are computed in document
        // order.
        allGroupItems.sort(Comparator.comparingInt(ProposalOutlineItem::getOrderIndex));
        // Runs after persisting, because new items need their generated ids before they can become
        // parents.
        fixParentIdsForLinkedGroup(allGroupItems, rootParentId);

        log.info("Heading sync completed for documentId={}: {} updated, {} created, {} deleted",
            documentId, syncResult.itemsToUpdate().size(), syncResult.itemsToInsert().size(), deletedCount);

        // Each created mapping pairs a heading position with its new outline item id, so the
        // client can tag its headings.
        return SyncHeadingsResponseDto.builder().createdItems(syncResult.createdMappings()).build();
    }

    /**
     * Makes room for a group that changes size. For example, a group of 3 at base 10 occupies
     * 10–12; with 5 headings, shiftOrderIndexes gets last index 12 and amount +2, so the new group
     * fills 10–14.
     */
    private void shiftOrderIndexesIfNeeded(Integer outlineId, int baseOrderIndex, int originalSize, int newSize, Integer workspaceId) {
        // Negative when the group shrinks, for example 4 items synced to 2 headings gives −2.
        int shiftAmount = newSize - originalSize;
        if (shiftAmount != 0) {
            int lastOriginalOrderIndex = baseOrderIndex + originalSize - 1;
            outlineItemRepository.shiftOrderIndexes(outlineId, lastOriginalOrderIndex, shiftAmount, workspaceId);
        }
    }

    /**
     * Heading position decides order: heading i always gets slot base+i, and its level is copied
     * as given.
     */
    private HeadingSyncResult classifyHeadingEntries(
            List<SyncHeadingsRequestDto.HeadingEntry> headings,
            Map<Integer, ProposalOutlineItem> linkedItemsById,
            Integer outlineId, int baseOrderIndex, Integer documentId, String username) {

        List<ProposalOutlineItem> itemsToUpdate = new ArrayList<>();
        List<ProposalOutlineItem> itemsToInsert = new ArrayList<>();
        List<SyncHeadingsResponseDto.CreatedHeadingMapping> createdMappings = new ArrayList<>();

        for (int i = 0; i < headings.size(); i++) {
            SyncHeadingsRequestDto.HeadingEntry heading = headings.get(i);
            int computedLevel = heading.getHeadingLevel();
            int computedOrderIndex = baseOrderIndex + i;

            // A heading with an id updates that linked item in place, or is skipped when the id is
            // not in the group. The skipped heading still uses up its slot, leaving a gap.
            if (heading.getOutlineItemId() != null) {
                ProposalOutlineItem existing = linkedItemsById.get(heading.getOutlineItemId());
                if (existing != null) {
                    existing.setTitle(truncateField(FIELD_TITLE, heading.getTitle(), 500));
                    existing.setLevel(computedLevel);
                    existing.setOrderIndex(computedOrderIndex);
                    itemsToUpdate.add(existing);
                } else {
                    log.warn("Heading references unknown outlineItemId={}, skipping", heading.getOutlineItemId());
                }
            } else {
                // Headings without an id become new items linked to this document and created by
                // the syncing user.
                ProposalOutlineItem newItem = new ProposalOutlineItem();
                newItem.setProposalOutlineId(outlineId);
                newItem.setTitle(truncateField(FIELD_TITLE, heading.getTitle(), 500));
                newItem.setLevel(computedLevel);
                newItem.setOrderIndex(computedOrderIndex);
                newItem.setNextgenDocumentId(documentId);
                newItem.setCreatedBy(username);
                itemsToInsert.add(newItem);

                // Only the heading index is known now; the id is filled in after batchInsert.
                createdMappings.add(SyncHeadingsResponseDto.CreatedHeadingMapping.builder()
                    .index(i)
                    .build());
            }
        }

        return new HeadingSyncResult(itemsToUpdate, itemsToInsert, createdMappings);
    }

    /**
     * Inserts must come first, because the mapping loop reads the ids that batchInsert assigns.
     */
    private void persistHeadingSyncChanges(HeadingSyncResult syncResult, Integer documentId) {
        if (!syncResult.itemsToInsert().isEmpty()) {
            log.info("Creating {} new outline items from document headings for documentId={}",
                syncResult.itemsToInsert().size(), documentId);
            outlineItemRepository.batchInsert(syncResult.itemsToInsert());

            // Mappings and inserts were appended together in the same branch, so the j-th mapping
            // belongs to the j-th inserted item.
            for (int j = 0; j < syncResult.itemsToInsert().size(); j++) {
                syncResult.createdMappings().get(j).setOutlineItemId(syncResult.itemsToInsert().get(j).getId());
            }
        }

        if (!syncResult.itemsToUpdate().isEmpty()) {
            outlineItemRepository.batchUpdateItems(syncResult.itemsToUpdate());
        }
    }

    private int deleteOrphanedLinkedItems(List<ProposalOutlineItem> linkedItems,
                                           Set<Integer> requestIds, Integer proposalOutlineId, Integer workspaceId) {
        // Any linked id missing from the heading ids counts as removed; an empty request set marks
        // the whole group for deletion.
        Set<Integer> idsToDelete = linkedItems.stream()
            .map(ProposalOutlineItem::getId)
            .filter(id -> !requestIds.contains(id))
            .collect(Collectors.toSet());
        // The delete is limited to this outline and workspace and runs only when something is
        // orphaned.
        if (!idsToDelete.isEmpty()) {
            log.info("Deleting {} outline items removed from document headings", idsToDelete.size());
            // Scoped delete: removes only linked items from this document
            outlineItemRepository.batchDeleteByIds(idsToDelete, proposalOutlineId, workspaceId);
        }
        return idsToDelete.size();
    }

    /**
     * Recompute parent IDs for a contiguous group of linked items based on their hierarchy
     * (level + order_index). Group-scoped — does not traverse the entire outline hierarchy.
     *
     * @param items          linked items in the group sorted by orderIndex
     * @param rootParentId   the parent_id of the root item (preserved)
     */
    private void fixParentIdsForLinkedGroup(List<ProposalOutlineItem> items, Integer rootParentId) {
        // Reached with an empty list only when every linked item was deleted and no heading
        // created one.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Holds the most recent item seen at each level during the walk; its parent lookups use
        // level minus one.
        Map<Integer, ProposalOutlineItem> lastItemAtLevel = new HashMap<>();
        List<ProposalOutlineItem> itemsWithNewParents = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            ProposalOutlineItem item = items.get(i);
            int level = item.getLevel();

            // Walk example with levels [2,3,3,4,3] under root parent P: the first item gets P, the
            // items at level 3 attach to the first item, and the level-4 item attaches to the
            // preceding level-3 item.
            if (i == 0) {
                item.setParentId(rootParentId);
            } else if (level > items.get(0).getLevel()) {
                // When no item one level up has been seen, for example a jump from level 2 to 4,
                // the item falls back to the group's root parent.
                ProposalOutlineItem parent = lastItemAtLevel.get(level - 1);
                item.setParentId(parent != null ? parent.getId() : rootParentId);
            } else {
                // Items at or above the first item's level become siblings of the group root under
                // the same parent.
                item.setParentId(rootParentId);
            }

            itemsWithNewParents.add(item);
            lastItemAtLevel.put(level, item);
        }

        // Every item in the group is written, changed or not; only an empty group skips the
        // update.
        if (!itemsWithNewParents.isEmpty()) {
            outlineItemRepository.batchUpdateParentIds(itemsWithNewParents);
        }
    }

    /**
     * createdMappings runs parallel to itemsToInsert; persistHeadingSyncChanges depends on the two
     * having the same order and length.
     */
    private record HeadingSyncResult(
        List<ProposalOutlineItem> itemsToUpdate,
        List<ProposalOutlineItem> itemsToInsert,
        List<SyncHeadingsResponseDto.CreatedHeadingMapping> createdMappings
    ) {}

    /**
     * Runs a whole generation on the executor. The steps are: wait for an SSE client, take a
     * permit for large requests, mark IN_PROGRESS, run the AI strategy, store the JSON and items,
     * then emit COMPLETED. The outline stays PENDING until the wait and any permit are done.
     */
    private void processOutlineAsync(Integer outlineId, OutlineOwner owner, List<Integer> documentIds, Integer workspaceId,
                                     java.util.function.BiConsumer<ProposalOutlineEventType, String> notify) {
        CompletableFuture.runAsync(() -> {
            // Wait for SSE connection before starting processing
            waitForSseConnection(outlineId);

            // Check if document request is "large" (> 1000 paragraphs)
            int totalParagraphs = paragraphRepository.countParagraphsByDocumentIds(documentIds);
            // More than 1000 paragraphs across all requested documents counts as large; exactly
            // 1000 does not.
            boolean isLargeRequest = totalParagraphs > 1000;

            log.debug("Document request has {} paragraphs (threshold: {}), isLarge: {}",
                    totalParagraphs, 1000, isLargeRequest);

            // Tracks whether this task holds a permit, so the finally block releases only what was
            // taken.
            boolean semaphoreAcquired = false;
            try {
                // For large requests, acquire semaphore to limit concurrent processing
                if (isLargeRequest) {
                    log.debug("Large document request ({} paragraphs), acquiring semaphore permit", totalParagraphs);
                    // Blocks until a permit is free. An interrupt while waiting reaches the outer
                    // catch and fails the outline.
                    largeDocumentSemaphore.acquire();
                    semaphoreAcquired = true;
                }
                try {
                    log.info("Starting async outline processing for outlineId={}", outlineId);
                    // Once IN_PROGRESS, validateNoActiveOutline rejects new generations and
                    // regenerations for this owner.
                    outlineRepository.updateStatus(outlineId, ProcessingStatus.IN_PROGRESS.toDbString(), null);
                    notify.accept(ProposalOutlineEventType.STARTED, "Outline generation started");

                    // Use Strategy Pattern to generate outline with AI strategy
                    var context = ProposalOutlineCreationStrategy.CreateOutlineContext.forAIGeneration(owner, documentIds);

                    // Strategy progress events go straight through notify to the outline's SSE
                    // flow.
                    GenerationResult result = strategyFactory.getAIStrategy().createOutline(context, notify);

                    // Extract parsed outline structure and metadata
                    FlatOutlineStructureDto parsedOutline = result.outlineStructure();
                    // The document mapping and risks are stored only as JSON on the outline row,
                    // never as item rows.
                    Map<Integer, Set<String>> documentMapping = result.documentMapping();
                    List<RiskAmbiguityDto> risks = result.risksAndAmbiguities();

                    log.info("AI strategy complete. Sections: {}, Risks: {}",
                            parsedOutline.getSections().size(), risks.size());

                    JSONB outlineDataJsonb = toJsonb(parsedOutline);
                    JSONB sectionMappingJsonb = toJsonb(documentMapping);
                    JSONB risksJsonb = toJsonb(risks);

                    // COMPLETED is written before items are saved, so a failed item save still
                    // leaves a completed outline.
                    updateOutlineWithResults(outlineId, outlineDataJsonb, sectionMappingJsonb, risksJsonb, ProcessingStatus.COMPLETED.toDbString());

                    // Item save errors are logged and swallowed, so the run still emits COMPLETED
                    // below.
                    saveOutlineItemsWithErrorHandling(outlineId, parsedOutline);

                    // Sent only after the status and items are stored, so a client that reloads on
                    // this event sees the final data.
                    notify.accept(ProposalOutlineEventType.COMPLETED, "Outline generation completed successfully");
                    log.info("Successfully completed outline generation for outlineId={}", outlineId);

                    // Schedule SSE flow cleanup after completion (pass outlineId)
                    scheduleFlowCleanup(outlineId);

                } catch (OutlineParsingException e) {
                    // A null message falls back to a fixed text, since the non-actionable check
                    // matches on the message.
                    String msg = e.getMessage() != null ? e.getMessage() : "Unknown validation error";
                    handleExceptionWithNonActionableCheck(outlineId, owner, "Parsing/Validation error: " + msg, msg, e, notify);
                } catch (OutlineValidationException e) {
                    // Handled exactly like a parsing error, with the same prefix and fallback
                    // text.
                    String msg = e.getMessage() != null ? e.getMessage() : "Unknown validation error";
                    handleExceptionWithNonActionableCheck(outlineId, owner, "Parsing/Validation error: " + msg, msg, e, notify);
                } catch (Exception e) {
                    // Any other failure, including serialization or repository errors, gets an
                    // "Unexpected error" prefix.
                    String msg = e.getMessage() != null ? e.getMessage() : "Unexpected error";
                    handleExceptionWithNonActionableCheck(outlineId, owner, "Unexpected error: " + msg, msg, e, notify);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the outline, so the executor's
                // shutdown logic still sees it.
                Thread.currentThread().interrupt();
                String msg = "Outline generation interrupted while waiting for semaphore";
                handleExceptionWithNonActionableCheck(outlineId, owner, msg, msg, e, notify);
            } finally {
                // Always release semaphore if acquired
                if (semaphoreAcquired) {
                    // Released in finally, so a failed or interrupted run never keeps a
                    // large-document permit.
                    largeDocumentSemaphore.release();
                    log.debug("Released semaphore permit for large document request");
                }
            }
        }, executorService);
    }

    private void handleAsyncError(Integer outlineId, String errorMessage, Exception exception,
                                  java.util.function.BiConsumer<ProposalOutlineEventType, String> notify) {
        // Status, event and cleanup run in this order inside one try, so if the status update
        // throws, no FAILED event is sent.
        log.error("Outline generation failed for outlineId={}: {}", outlineId, errorMessage, exception);
        try {
            // The error text is stored with FAILED, and mapEntityToResponse returns it to clients
            // as errorMessage.
            outlineRepository.updateStatus(outlineId, ProcessingStatus.FAILED.toDbString(), errorMessage);
            notify.accept(ProposalOutlineEventType.FAILED, errorMessage);

            // Schedule SSE flow cleanup after failure (pass outlineId)
            scheduleFlowCleanup(outlineId);
        } catch (Exception updateException) {
            // Failures are only logged, so the outline can stay IN_PROGRESS if this update failed.
            log.error("Failed to update outline status to FAILED for outlineId={}", outlineId, updateException);
        }
    }

    /**
     * Handle an exception during async outline processing, checking if it represents
     * a non-actionable data issue that warrants immediate outline deletion.
     *
     * @param outlineId the outline ID being processed
     * @param owner the outline owner for deletion
     * @param fallbackErrorMessage the user-friendly error message if not non-actionable
     * @param exceptionMessage the exception message for pattern matching
     * @param exception the original exception
     * @param notify the notification callback for SSE events
     */
    private void handleExceptionWithNonActionableCheck(Integer outlineId,
                                                        OutlineOwner owner,
                                                        String fallbackErrorMessage,
                                                        String exceptionMessage,
                                                        Exception exception,
                                                        java.util.function.BiConsumer<ProposalOutlineEventType, String> notify) {
        // The classification works on message text only. An exception whose message matches no
        // known reason takes the standard FAILED path.
        Optional<NonActionableReason> nonActionableReason = NonActionableReason.fromMessage(exceptionMessage);

        if (nonActionableReason.isPresent()) {
            NonActionableReason reason = nonActionableReason.get();
            // A matching reason means the data cannot be fixed by retrying, so the outline is
            // deleted instead of being marked FAILED.
            log.warn("Non-actionable data issue detected for outlineId={}: {} ({}). Deleting outline and notifying client.",
                outlineId, reason.name(), exceptionMessage);

            // Deletion is by owner, and the client gets the reason's own user message rather than
            // the raw exception text.
            try {
                // Delete the outline directly - user must regenerate
                outlineRepository.deleteByOwner(owner.typeAsString(), owner.id());

                // Send FAILED event with actionable guidance
                String userMessage = reason.getUserMessage();
                notify.accept(ProposalOutlineEventType.FAILED, userMessage);

                // Clean up SSE flow
                scheduleFlowCleanup(outlineId);
            } catch (Exception deleteEx) {
                // If deletion fails, the outline is marked FAILED with the fallback message
                // instead.
                log.error("Failed to delete outline after data issue for outlineId={}", outlineId, deleteEx);
                // Fall back to standard error handling
                handleAsyncError(outlineId, fallbackErrorMessage, exception, notify);
            }
        } else {
            // Not a non-actionable issue, use standard error handling
            handleAsyncError(outlineId, fallbackErrorMessage, exception, notify);
        }
    }

    /**
     * Helper method to schedule SSE flow cleanup.
     * Centralizes null-check and flowId construction.
     *
     * @param outlineId the outline ID (flowId is constructed internally)
     */
    private void scheduleFlowCleanup(Integer outlineId) {
        // A null id would build the flow name "proposal-outline-null", so cleanup is skipped
        // instead.
        if (outlineId == null) {
            log.warn("Cannot schedule SSE cleanup: outlineId is null");
            return;
        }
        // Same flow naming as generation, so cleanup targets the flow the events were broadcast
        // on.
        String flowId = PROPOSAL_OUTLINE_PREFIX + outlineId;
        sseService.scheduleFlowCleanup(flowId);
    }

    private void waitForSseConnection(Integer outlineId) {
        String flowId = PROPOSAL_OUTLINE_PREFIX + outlineId;
        // Using the fallback example, a null injected value gives 5000 ms.
        long timeoutMs = sseConnectionTimeoutMs != null ? sseConnectionTimeoutMs : DEFAULT_SSE_CONNECTION_TIMEOUT_MS;

        log.debug("Waiting up to {}ms for SSE connections to establish for flowId={}, outlineId={}",
                timeoutMs, flowId, outlineId);

        try {
            CompletableFuture<Boolean> connectionFuture = enhancedSseService.waitForFlowConnection(flowId, timeoutMs);
            // The get allows one second beyond the flow wait. With 5000 ms, the service's own
            // timeout result is expected by 5000 ms and get gives up at 6000 ms.
            boolean connected = connectionFuture.get(timeoutMs + 1000, TimeUnit.MILLISECONDS);

            // Both outcomes continue processing; a missing client only means early events may be
            // lost.
            if (connected) {
                log.info("SSE connection established for flowId={}, outlineId={}", flowId, outlineId);
            } else {
                log.warn("No SSE connection established within {}ms for flowId={}, outlineId={}. Events may be missed if client connects late.",
                        timeoutMs, flowId, outlineId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("SSE connection wait interrupted for flowId={}, outlineId={}", flowId, outlineId);
        } catch (Exception e) {
            // Timeouts and other errors are logged and swallowed, so generation always proceeds
            // after the wait.
            log.warn("Error waiting for SSE connection for flowId={}, outlineId={}: {}",
                    flowId, outlineId, e.getMessage());
        }
    }

    /**
     * AI-generated items are saved with a null creator. Any failure is logged, and the outline
     * stays COMPLETED.
     */
    private void saveOutlineItemsWithErrorHandling(Integer outlineId, FlatOutlineStructureDto parsedOutline) {
        try {
            parseAndSaveFlatOutlineItems(outlineId, parsedOutline, null);
            log.info("Successfully saved outline items to proposal_outline_item table for outlineId={}", outlineId);
        } catch (Exception e) {
            log.error("Failed to save outline items for outlineId={}, but outline generation completed", outlineId, e);
        }
    }

    /**
     * IN_PROGRESS always conflicts; COMPLETED conflicts only when rejectCompleted is true. Any
     * other status, or no outline at all, passes.
     */
    private void validateNoActiveOutline(OutlineOwner owner, boolean rejectCompleted) {
        java.util.Optional<ProposalOutline> existingOutline = outlineRepository.findByOwner(owner.typeAsString(), owner.id());
        if (existingOutline.isPresent()) {
            ProcessingStatus status = ProcessingStatus.fromString(existingOutline.get().getProcessingStatus());
            if (status == ProcessingStatus.IN_PROGRESS) {
                throw new OutlineConflictException(OutlineErrorCode.GENERATION_IN_PROGRESS);
            }
            if (rejectCompleted && status == ProcessingStatus.COMPLETED) {
                throw new OutlineConflictException(OutlineErrorCode.OUTLINE_EXISTS);
            }
        }
    }

    /**
     * An empty request list passes, since no id can be invalid; duplicate ids are checked like any
     * other.
     */
    private void validateDocuments(OutlineOwner owner, List<Integer> requestedDocumentIds, Integer workspaceId) {
        List<ProposalDocumentInfoDto> validDocs = documentSourceRegistry.get(owner.type())
                .findDocuments(owner.id(), workspaceId);
        Set<Integer> validIdSet = new HashSet<>();
        for (ProposalDocumentInfoDto doc : validDocs) {
            validIdSet.add(doc.getId());
        }
        // Collects every id the owner's provider did not return; one stranger id fails the whole
        // request.
        List<Integer> invalidIds = requestedDocumentIds.stream()
                .filter(id -> !validIdSet.contains(id))
                .toList();
        if (!invalidIds.isEmpty()) {
            log.warn("Invalid document IDs for owner={}: {}", owner, invalidIds);
            throw new OutlineContentException(OutlineErrorCode.INVALID_DOCUMENTS);
        }
        log.debug("Validated {} documents for owner={}", requestedDocumentIds.size(), owner);
    }

    /**
     * Writes all three JSON columns and the status together in one repository call.
     */
    private void updateOutlineWithResults(Integer outlineId, JSONB outlineData, JSONB sectionMapping,
                                          JSONB risksAndAmbiguities, String status) {
        outlineRepository.updateOutlineData(outlineId, outlineData, sectionMapping, risksAndAmbiguities, status);
    }

    /**
     * Map a ProposalOutline entity to a response DTO.
     * Builds outline structure dynamically from database records (not from outlineData column).
     *
     * @param entity the proposal outline entity
     * @param owner the resolved owner of the outline
     * @param workspaceId current workspace
     * @return the response DTO with rebuilt outline structure
     */
    private ProposalOutlineResponseDto mapEntityToResponse(ProposalOutline entity, OutlineOwner owner, Integer workspaceId) {
        // The structure comes from item rows, not from the stored outlineData column. An outline
        // with no items gets null outlineData.
        FlatOutlineStructureDto flatOutlineStructure = buildOutlineStructureFromItems(entity.getId(), workspaceId);

        List<RiskAmbiguityDto> risks = null;
        String risksData = entity.getRisksAndAmbiguities() != null ? entity.getRisksAndAmbiguities().data() : null;
        // Blank values and an empty JSON object, as written by manual creation, both leave risks
        // null.
        if (risksData != null && !risksData.isBlank() && !"{}".equals(risksData.strip())) {
            try {
                risks = objectMapper.readValue(
                    risksData,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, RiskAmbiguityDto.class)
                );
            } catch (Exception e) {
                // A parse failure only drops the risks; the rest of the response is still
                // returned.
                log.error("Failed to deserialize risks_and_ambiguities for outlineId={}", entity.getId(), e);
            }
        }

        return ProposalOutlineResponseDto.builder()
                .id(entity.getId())
                .ownerType(entity.getOwnerType())
                .ownerId(entity.getOwnerId())
                .ownerName(owner.name())
                .processingStatus(entity.getProcessingStatus())
                .createdBy(entity.getCreatedBy())
                .createdDate(entity.getCreatedDate())
                .modifiedDate(entity.getModifiedDate())
                .outlineData(flatOutlineStructure)
                .risksAndAmbiguities(risks)
                .errorMessage(entity.getErrorMessage())
                .build();
    }

    /**
     * Build flat outline structure from proposal_outline_item records.
     *
     * @param outlineId the proposal outline ID
     * @param workspaceId current workspace
     * @return flat outline structure with all sections, or null if there are no items
     */
    private FlatOutlineStructureDto buildOutlineStructureFromItems(Integer outlineId, Integer workspaceId) {
        // The query also returns the linked document's file name for each item, read below from
        // the document_file_name column.
        List<org.jooq.Record> records =
                outlineItemRepository.findByProposalOutlineIdWithDocumentNames(outlineId, workspaceId);

        // Null rather than an empty structure, which callers see as no outline data.
        if (records.isEmpty()) {
            return null;
        }

        // Sections keep the repository's row order.
        List<FlatOutlineSectionDto> sections = records.stream()
                .map(this::convertRecordToFlatSection)
                .toList();

        return FlatOutlineStructureDto.builder()
                .sections(sections)
                .build();
    }

    private FlatOutlineSectionDto convertRecordToFlatSection(org.jooq.Record outlineRecord) {
        // The jOOQ record is mapped onto the item POJO, while the joined file name is read
        // separately by its column name.
        ProposalOutlineItem item = outlineRecord.into(ProposalOutlineItem.class);
        String documentFileName = outlineRecord.get("document_file_name", String.class);

        FlatOutlineSectionDto.FlatOutlineSectionDtoBuilder builder = FlatOutlineSectionDto.builder()
                .id(item.getId())
                .title(item.getTitle())
                .level(item.getLevel())
                .orderIndex(item.getOrderIndex())
                .pageLimit(item.getPageLimit())
                .nextgenDocumentId(item.getNextgenDocumentId())
                .nextgenFileName(documentFileName);

        Map<String, String> notesMap = parseNotesJsonb(item.getNotes(), item.getId());
        // Only the keys present in the notes map are set; missing keys leave the matching section
        // fields null.
        if (!notesMap.isEmpty()) {
            builder.evaluationFactor(notesMap.get(KEY_EVALUATION_FACTOR));
            builder.sowRequirements(notesMap.get(KEY_SOW_REQUIREMENTS));
            builder.complianceNotes(notesMap.get(KEY_COMPLIANCE_NOTES));
        }

        return builder.build();
    }

    private JSONB toJsonb(Object object) {
        try {
            // Serialization errors become an unchecked IllegalStateException, which in the async
            // task reaches the generic failure handler.
            String json = objectMapper.writeValueAsString(object);
            return JSONB.valueOf(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize object to JSONB", e);
        }
    }

    /**
     * Parse flat outline structure and save items to database.
     * Maintains parent-child relationships using parent_id and order_index.
     */
    private void parseAndSaveFlatOutlineItems(Integer proposalOutlineId,
                                               FlatOutlineStructureDto flatOutlineStructure,
                                               String createdBy) {
        // Every section is inserted as a new row. Ids in the structure are ignored, and parent ids
        // start null.
        log.info("Parsing and saving flat outline items for proposalOutlineId={}", proposalOutlineId);

        // A null structure or section list saves nothing and is only logged.
        if (flatOutlineStructure == null || flatOutlineStructure.getSections() == null) {
            log.warn("No flat outline structure to parse for proposalOutlineId={}", proposalOutlineId);
            return;
        }

        List<ProposalOutlineItem> items = new ArrayList<>();

        for (FlatOutlineSectionDto section : flatOutlineStructure.getSections()) {
            // Only usable note texts are kept; when none remain, notes are stored as null.
            Map<String, String> notesMap = buildNotesMap(
                    section.getComplianceNotes(),
                    section.getSowRequirements(),
                    section.getEvaluationFactor()
            );

            // Title and page limit are truncated by createOutlineItem, the same way the merge path
            // does it.
            ProposalOutlineItem item = createOutlineItem(
                    proposalOutlineId,
                    null,  // parentId - will be set by updateParentIds
                    section.getTitle(),
                    section.getLevel(),
                    section.getOrderIndex(),
                    section.getPageLimit(),
                    notesMap.isEmpty() ? null : toJsonb(notesMap),
                    createdBy
            );
            items.add(item);
        }

        if (!items.isEmpty()) {
            outlineItemRepository.batchInsert(items);
            log.info("Saved {} flat outline items for proposalOutlineId={}", items.size(), proposalOutlineId);
            // Parent links can be computed only after the insert, because they refer to generated
            // ids.
            updateParentIds(proposalOutlineId);
        }
    }

    /**
     * Update parent_id for all items based on level and order_index.
     * Items at level N are children of items at level N-1 that come before them.
     */
    private void updateParentIds(Integer proposalOutlineId) {
        // Fills parent ids by walking all items of the outline in order. Errors are logged and
        // swallowed, so callers continue with parents missing.
        log.debug("Starting parent ID updates for proposalOutlineId={}", proposalOutlineId);

        try {
            // Fetch all items for this outline, ordered
            List<ProposalOutlineItem> allItems = outlineItemRepository.findByProposalOutlineIdOrdered(proposalOutlineId);

            // An outline with no items has nothing to link and returns early.
            if (allItems.isEmpty()) {
                log.warn("No items found to update parent IDs for proposalOutlineId={}", proposalOutlineId);
                return;
            }

            // Build a map to track the most recent item at each level
            Map<Integer, ProposalOutlineItem> lastItemAtLevel = new HashMap<>();
            // Collects only the items whose parent actually changes; they are written in one batch
            // at the end.
            List<ProposalOutlineItem> itemsToUpdate = new ArrayList<>();

            // Process items in order
            for (ProposalOutlineItem item : allItems) {
                // Walk example with levels [1,2,3,2,1,2]: item 1 gets item 0, item 2 gets item 1,
                // item 3 gets item 0, and item 5 gets item 4.
                int level = item.getLevel();

                // If this is not a top-level item, find its parent
                if (level > 1) {
                    // With no item seen one level up, for example level 1 followed directly by
                    // level 3, the item keeps a null parent and shows as a root in the tree.
                    ProposalOutlineItem parent = lastItemAtLevel.get(level - 1);
                    // Items that already have a parent are left untouched; only null parents are
                    // filled.
                    if (parent != null && item.getParentId() == null) {
                        item.setParentId(parent.getId());
                        itemsToUpdate.add(item);
                    }
                }

                // Update the last item at this level
                lastItemAtLevel.put(level, item);
            }

            // Batch update all items with parent IDs
            if (!itemsToUpdate.isEmpty()) {
                // Writes only the items collected above; level-1 items are never included.
                outlineItemRepository.batchUpdateParentIds(itemsToUpdate);
                log.info("Batch updated parent IDs for {} items in proposalOutlineId={}",
                        itemsToUpdate.size(), proposalOutlineId);
            } else {
                log.debug("No parent ID updates needed for proposalOutlineId={}", proposalOutlineId);
            }
        } catch (Exception e) {
            log.error("Failed to update parent IDs for proposalOutlineId={}", proposalOutlineId, e);
        }
    }

    /** Create an outline item entity */
    private ProposalOutlineItem createOutlineItem(Integer proposalOutlineId, Integer parentId,
                                                   String title, int level, int orderIndex,
                                                   String pageLimit, org.jooq.JSONB notes, String createdBy) {
        // Shared by the fresh-insert path. The 500 and 200 limits match those in
        // createOrUpdateFlatSectionItem.
        ProposalOutlineItem item = new ProposalOutlineItem();
        item.setProposalOutlineId(proposalOutlineId);
        item.setParentId(parentId);
        item.setTitle(truncateField(FIELD_TITLE, title, 500));
        item.setLevel(level);
        item.setOrderIndex(orderIndex);
        item.setPageLimit(truncateField("page_limit", pageLimit, 200));
        item.setNotes(notes);
        item.setCreatedBy(createdBy);
        return item;
    }

    /** Parse notes from JSONB to map */
    private Map<String, String> parseNotesJsonb(org.jooq.JSONB notes, Integer itemId) {
        // A missing notes column reads as no notes; callers treat an empty map as absent notes.
        if (notes == null) {
            return Map.of();
        }

        try {
            // Values must all be strings. Any other JSON shape fails to parse and is logged, and
            // an empty map is returned.
            return objectMapper.readValue(notes.data(),
                    objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
        } catch (Exception e) {
            log.warn("Failed to parse notes JSONB for itemId={}", itemId, e);
            return Map.of();
        }
    }

    private String truncateField(String fieldName, String value, int maxLength) {
        // Null passes through, so optional fields stay null rather than empty.
        if (value == null) {
            return null;
        }
        if (value.length() > maxLength) {
            log.warn("Truncating {} from {} to {} characters", fieldName, value.length(), maxLength);
            // Cuts by UTF-16 code units; for example, a 612-character title keeps its first 500
            // characters.
            return value.substring(0, maxLength);
        }
        return value;
    }

    /**
     * Build a map of notes from the three note fields, including only non-empty values.
     *
     * @param complianceNotes the compliance notes
     * @param sowRequirements the SOW requirements
     * @param evaluationFactor the evaluation factor
     * @return map containing only non-empty note values
     */
    private Map<String, String> buildNotesMap(String complianceNotes, String sowRequirements, String evaluationFactor) {
        // Returns an empty map when all three texts are unusable. Callers then store null instead
        // of an empty JSON object.
        Map<String, String> notes = new HashMap<>();
        if (isUsableText(complianceNotes)) {
            notes.put(KEY_COMPLIANCE_NOTES, complianceNotes);
        }
        if (isUsableText(sowRequirements)) {
            notes.put(KEY_SOW_REQUIREMENTS, sowRequirements);
        }
        if (isUsableText(evaluationFactor)) {
            notes.put(KEY_EVALUATION_FACTOR, evaluationFactor);
        }
        return notes;
    }

    /** Validate that a text value is meaningful (not null, blank, or literal "null") */
    private boolean isUsableText(String value) {
        // The literal string "null" counts as absent, like null and blank text.
        return value != null && !value.isBlank() && !"null".equals(value);
    }

    /**
     * Build hierarchical tree structure from flat list of items.
     * Uses parent_id to establish parent-child relationships.
     *
     * @param allItems flat list of all outline items
     * @return list of root items with children populated
     */
    private List<ProposalOutlineItemTreeDto> buildItemsTree(List<ProposalOutlineItem> allItems) {
        // Create a map for quick lookup by item ID
        Map<Integer, ProposalOutlineItemTreeDto> itemMap = new HashMap<>();
        // Two passes let a child appear before its parent in the list; every node exists before
        // any link is made.
        List<ProposalOutlineItemTreeDto> rootItems = new ArrayList<>();

        // First pass: convert all items to TreeDto and add to map
        for (ProposalOutlineItem item : allItems) {
            ProposalOutlineItemTreeDto dto = convertItemToTreeDto(item);
            itemMap.put(item.getId(), dto);
        }

        // Second pass: build parent-child relationships
        for (ProposalOutlineItem item : allItems) {
            ProposalOutlineItemTreeDto dto = itemMap.get(item.getId());

            // Null parent ids and parent ids pointing outside this outline's items both end up as
            // roots.
            if (item.getParentId() == null) {
                // This is a root item
                rootItems.add(dto);
            } else {
                // This has a parent, add it to parent's children
                ProposalOutlineItemTreeDto parent = itemMap.get(item.getParentId());
                if (parent != null) {
                    // Children are appended in list order and then sorted by order index below.
                    parent.getChildren().add(dto);
                } else {
                    // Parent ID exists but parent not found - treat as root
                    log.warn("Parent item not found for itemId={}, parentId={}. Treating as root item.",
                            item.getId(), item.getParentId());
                    rootItems.add(dto);
                }
            }
        }

        // Sort all children recursively by order_index
        sortItemsByOrderIndex(rootItems);

        // Roots and every child list are sorted by order index at this point.
        return rootItems;
    }

    /**
     * Convert a ProposalOutlineItem entity to ProposalOutlineItemTreeDto.
     *
     * @param item the entity to convert
     * @return the converted DTO
     */
    private ProposalOutlineItemTreeDto convertItemToTreeDto(ProposalOutlineItem item) {
        // Notes use the same parsing as the flat view; an empty or unreadable notes value becomes
        // null notes in the DTO.
        Map<String, String> notesMap = parseNotesJsonb(item.getNotes(), item.getId());
        OutlineItemNotesDto notesDto = notesMap.isEmpty() ? null
                : OutlineItemNotesDto.builder()
                .complianceNotes(notesMap.get(KEY_COMPLIANCE_NOTES))
                .sowRequirements(notesMap.get(KEY_SOW_REQUIREMENTS))
                .evaluationFactor(notesMap.get(KEY_EVALUATION_FACTOR))
                .build();

        // The children list must be a fresh mutable list, because buildItemsTree appends to it.
        return ProposalOutlineItemTreeDto.builder()
                .id(item.getId())
                .title(item.getTitle())
                .level(item.getLevel())
                .orderIndex(item.getOrderIndex())
                .pageLimit(item.getPageLimit())
                .notes(notesDto)
                .nextgenDocumentId(item.getNextgenDocumentId())
                .children(new ArrayList<>())  // Initialize empty children list
                .build();
    }

    /**
     * Recursively sort items and their children by order_index.
     *
     * @param items the list of items to sort
     */
    private void sortItemsByOrderIndex(List<ProposalOutlineItemTreeDto> items) {
        // Sorts each level and then recurses into children, so the whole tree ends up ordered by
        // order index.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Sort current level
        items.sort(Comparator.comparing(ProposalOutlineItemTreeDto::getOrderIndex));

        // Recursively sort children
        for (ProposalOutlineItemTreeDto item : items) {
            // Leaf items are skipped, so recursion depth equals the depth of the tree.
            if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                sortItemsByOrderIndex(item.getChildren());
            }
        }
    }
}
