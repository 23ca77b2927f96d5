package com.calvitra.proposaloutline.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.TtlLockState;
import com.calvitra.proposaloutline.dto.BatchUpdateTitlesRequestDto;
import com.calvitra.proposaloutline.dto.CreateManualProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentResponseDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemsResponseDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineLockStateDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.RegenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.StartWritingRequestDto;
import com.calvitra.proposaloutline.dto.StartWritingResponseDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsRequestDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsResponseDto;
import com.calvitra.proposaloutline.dto.UpdateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.OutlineAutoLinkService;
import com.calvitra.proposaloutline.service.ProposalOutlineExportService;
import com.calvitra.proposaloutline.service.ProposalOutlineLockService;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.proposaloutline.service.ProposalOutlineSseService;
import com.calvitra.sse.dto.SseConnectionResponse;
import com.calvitra.sse.dto.SseMessageHistoryDto;
import com.calvitra.sse.service.EnhancedSseService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * REST Controller for AI-powered proposal outline generation, management, and SSE streaming.
 *
 * API Endpoints:
 * - POST /api/proposal-outlines - Generate new outline with SSE streaming
 * - POST /api/proposal-outlines/manual - Create empty manual outline
 * - GET /api/proposal-outlines - List outlines for workspace
 * - GET /api/proposal-outlines/owner/{ownerType}/{ownerId} - Get outline by owner
 * - PUT /api/proposal-outlines/owner/{ownerType}/{ownerId} - Update outline
 * - DELETE /api/proposal-outlines/owner/{ownerType}/{ownerId} - Delete outline
 *
 * Stream Endpoints:
 * - GET /api/proposal-outlines/stream/connect - Create SSE connection for outline generation/streaming (with replay support)
 * - GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/stream/reconnect - Reconnect to existing outline stream
 * - GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/stream/history - Get message history for existing stream
 *
 * Collaboration & Locking:
 * - POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/lock - Acquire exclusive editing lock
 * - POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/unlock - Release editing lock
 * - POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/heartbeat - Refresh lock TTL
 *
 * Document Integration:
 * - POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{itemId}/start-writing - Create document from outline section
 * - POST /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{itemId}/detach - Detach document from outline item
 * - GET /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/linked-items - Get outline items linked to a document
 *
 * Item Operations:
 * - PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}/items/batch-titles - Batch-update titles for multiple outline items
 *
 * Document-to-Outline Sync:
 * - PUT /api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/sync-headings - Sync document headings back to outline
 */
@RestController
@RequestMapping("/api/proposal-outlines")
@RequiredArgsConstructor
@Slf4j
public class ProposalOutlineController {

    private final ProposalOutlineService outlineService;
    private final OutlineAutoLinkService autoLinkService;
    private final ProposalOutlineLockService lockService;
    private final ProposalOutlineSseService sseService;
    private final EnhancedSseService enhancedSseService;
    private final ProposalOutlineExportService exportService;

    /**
     * Helper method to generate consistent flow ID for an outline
     *
     * @param outlineId the outline ID
     * @return the flow ID string
     */
    private String getFlowId(Integer outlineId) {
        // Reconnect and history both build the flow ID here, and the reconnect streamUrl passes it
        // to /stream/connect, so changing the format changes which flow those endpoints look up.
        // Example: outline id 42 gives "proposal-outline-42". A null id gives
        // "proposal-outline-null" through string concatenation. The result contains only letters,
        // digits and hyphens, so it can go into a query string without encoding.
        return "proposal-outline-" + outlineId;
    }

    /**
     * Generate a new proposal outline.
     *
     * The endpoint returns with 202 Accepted after initiating generation.
     *
     * @param request the generation request
     * @return ResponseEntity with the generation response
     */
    @PostMapping(produces = "application/json")
    public ResponseEntity<GenerateProposalOutlineResponseDto> generateOutline(
            @Valid @RequestBody GenerateProposalOutlineRequestDto request
    ) throws SQLException {
        // The workspace always comes from the per-request context, never from the path or body, so
        // every call is scoped to the caller's own workspace.
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Generating outline for ownerType={}, ownerId={}, workspaceId={}, documentIds={}",
                request.getOwnerType(), request.getOwnerId(), workspaceId, request.getDocumentIds());

        // Consumer for outline events; only logs them
        BiConsumer<ProposalOutlineEventType, String> notify = (type, message) -> {
            log.debug("Outline event: type={}, message={}", type, message);
        };

        GenerateProposalOutlineResponseDto response = outlineService.generateProposalOutline(
                request, workspaceId, notify);

        return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
    }

    /**
     * Create an empty manual proposal outline.
     *
     * @param request the create request
     * @return ResponseEntity with empty outline
     */
    @PostMapping(value = "/manual", produces = "application/json")
    public ResponseEntity<GenerateProposalOutlineResponseDto> createManualOutline(
            @Valid @RequestBody CreateManualProposalOutlineRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Creating manual outline for ownerType={}, ownerId={}, workspaceId={}",
                request.getOwnerType(), request.getOwnerId(), workspaceId);

        GenerateProposalOutlineResponseDto response =
                outlineService.createManualProposalOutline(request, workspaceId);

        // A manual outline is created synchronously and returns 201. Generate and regenerate
        // return 202 instead.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Regenerate an existing proposal outline with a document selection.
     *
     * Body:
     * {
     *   "documentIds": [1, 2, 3]
     * }
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @param request request with document IDs
     * @return ResponseEntity with regenerated outline
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/regenerate", produces = "application/json")
    public ResponseEntity<GenerateProposalOutlineResponseDto> regenerateOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody RegenerateProposalOutlineRequestDto request
    ) throws SQLException {
        Integer workspaceId = getWorkspaceIdFromContext();

        log.info("Regenerating outline for ownerType={}, ownerId={}, workspaceId={}, documentIds={}",
                ownerType, ownerId, workspaceId, request.getDocumentIds());

        // Create GenerateProposalOutlineRequestDto from regenerate request
        GenerateProposalOutlineRequestDto generateRequest = GenerateProposalOutlineRequestDto.builder()
                .ownerType(ownerType)  // Pass as String
                .ownerId(ownerId)
                .documentIds(request.getDocumentIds())
                .build();

        // Consumer for outline events; only logs them
        BiConsumer<ProposalOutlineEventType, String> notify = (type, message) -> {
            log.debug("Broadcasting outline regenerate event: type={}, message={}", type, message);
        };

        GenerateProposalOutlineResponseDto response = outlineService.regenerateProposalOutline(
                generateRequest, workspaceId, notify);

        return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
    }

    /**
     * Get proposal outline by owner type and owner ID.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with outline response
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}", produces = "application/json")
    public ResponseEntity<ProposalOutlineResponseDto> getOutlineByOwner(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();

        // Owner type arrives as free text in the path and is converted here on each endpoint. The
        // same conversion must be used everywhere so that the string maps to the same owner.
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        ProposalOutlineResponseDto outline =
                outlineService.getOutlineByOwner(type, ownerId, workspaceId);

        return ResponseEntity.ok(outline);
    }

    /**
     * Get proposal outline items as a tree.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with tree response
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/outline-items",
                produces = "application/json")
    public ResponseEntity<ProposalOutlineItemsResponseDto> getOutlineItems(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        ProposalOutlineItemsResponseDto items =
                outlineService.getOutlineItemsTree(type, ownerId, workspaceId);

        return ResponseEntity.ok(items);
    }

    /**
     * Get documents for an outline owner.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId   the owner ID
     * @return ResponseEntity with list of document info
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/documents",
                produces = "application/json")
    public ResponseEntity<List<ProposalDocumentInfoDto>> getOwnerDocuments(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        List<ProposalDocumentInfoDto> documents =
                outlineService.getDocumentsForOwner(type, ownerId, workspaceId);

        return ResponseEntity.ok(documents);
    }

    /**
     * List all proposal outlines for the current workspace.
     *
     * @return ResponseEntity with list of outlines
     */
    @GetMapping(produces = "application/json")
    public ResponseEntity<List<ProposalOutlineResponseDto>> listOutlines() {
        Integer workspaceId = getWorkspaceIdFromContext();

        List<ProposalOutlineResponseDto> outlines =
                outlineService.listOutlinesByWorkspace(workspaceId);

        return ResponseEntity.ok(outlines);
    }

    /**
     * Update proposal outline by owner type and owner ID.
     *
     * Body:
     * {
     *   "outlineData": { ... },
     *   "documentSync": null
     * }
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @param request the update request with new outline data
     * @return ResponseEntity with updated proposal outline
     * @throws ProposalOutlineLockedException if the outline is locked
     */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}", produces = "application/json")
    public ResponseEntity<ProposalOutlineResponseDto> updateOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody UpdateProposalOutlineRequestDto request
    ) throws ProposalOutlineLockedException {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        // Get current user from thread-local context for locking enforcement
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        ProposalOutlineResponseDto response = outlineService.updateOutline(
                type,
                ownerId,
                request.getOutlineData(),
                request.getDocumentSync(),
                username,
                workspaceId
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Delete proposal outline by owner.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with 204 No Content on success
     * @throws SQLException if database operation fails
     */
    @DeleteMapping("/owner/{ownerType}/{ownerId}")
    public ResponseEntity<Void> deleteOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws SQLException {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        outlineService.deleteOutline(type, ownerId, workspaceId);

        // Deletion returns 204 with no body, whether or not the service had anything to remove
        // under these rules.
        return ResponseEntity.noContent().build();
    }

    /**
     * Create SSE connection for proposal outline streaming.
     *
     * @param flowId Optional flow identifier; an empty flow ID is used if not provided.
     *               Use the flow ID to group related messages and support reconnection.
     *               Format: "proposal-outline-{outlineId}".
     * @param lastEventId Optional Last-Event-ID header for reconnection and message replay.
     * @param response HttpServletResponse for setting SSE headers
     * @return SseEmitter for streaming events
     */
    @GetMapping(value = "/stream/connect", produces = "text/event-stream")
    public SseEmitter createSseConnection(
            @RequestParam(required = false) String flowId,
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId,
            HttpServletResponse response) {

        // Headers are set before the emitter is created so the stream is declared as
        // text/event-stream. The encoding is UTF-8 so non-ASCII event text is written
        // consistently.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");

        Integer workspaceId = getWorkspaceIdFromContext();
        Context context = ContextManager.getContext();
        String username = context.getUsername();
        log.info("Starting SSE stream for userId: {}, workspace: {}, flowId: {}, lastEventId: {}", username, workspaceId, flowId, lastEventId);

        try {
            // Use the enhanced SSE service that supports message history and replay
            return enhancedSseService.createConnectionWithReplay(username, flowId != null ? flowId : "", lastEventId);
        } catch (IOException e) {
            // On an I/O failure the client gets an emitter already completed with a generic
            // message rather than an HTTP error status. The underlying exception is not passed on
            // to the client and is not logged in this branch.
            SseEmitter errorEmitter = new SseEmitter();
            errorEmitter.completeWithError(new IOException("Unable to establish connection. Please try again."));
            return errorEmitter;
        } catch (Exception e) {
            log.error("Unexpected error establishing SSE connection for userId: {}, workspace: {}", username, workspaceId, e);
            // Any other failure is logged with the user and workspace, then reported the same way
            // as an I/O failure, through an already completed emitter.
            SseEmitter errorEmitter = new SseEmitter();
            errorEmitter.completeWithError(new IOException("Connection failed. Please try again."));
            return errorEmitter;
        }
    }

    /**
     * Reconnect to proposal outline streaming.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with flow ID for reconnection
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/stream/reconnect")
    public ResponseEntity<SseConnectionResponse> reconnectToOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId) {
        // Every failure in this block, including a bad owner type or a missing outline, ends as a
        // 500 with an empty body. The cause only appears in the log.
        try {
            Integer workspaceId = getWorkspaceIdFromContext();
            OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
            Context context = ContextManager.getContext();
            String username = context.getUsername();

            // Get outline to construct flow ID
            var outline = outlineService.getOutlineByOwner(type, ownerId, workspaceId);

            // Construct flow ID using the single source of truth method
            String flowId = getFlowId(outline.getId());

            log.info("Reconnecting to outline stream: ownerType={}, ownerId={}, flowId={}", ownerType, ownerId, flowId);

            // No connection ID is returned; the client reconnects by calling the relative
            // streamUrl, which carries the flow ID for this outline.
            return ResponseEntity.ok(
                    SseConnectionResponse.builder()
                            .connectionId(null) // No connection ID in flow-based approach
                            .userId(username)
                            .flowId(flowId)
                            .streamUrl("/api/proposal-outlines/stream/connect?flowId=" + flowId)
                            .build()
            );
        } catch (Exception e) {
            log.error("Error reconnecting to outline stream for {}:{}: {}", ownerType, ownerId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Get message history for proposal outline streaming.
     *
     * Returns the persisted SSE messages of the outline's flow.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with list of message history
     * @deprecated Use {@link #createSseConnection} with Last-Event-ID header for
     *             reconnection and message replay.
     */
    @Deprecated
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/stream/history", produces = "application/json")
    public ResponseEntity<List<SseMessageHistoryDto>> getMessageHistory(
            @PathVariable String ownerType,
            @PathVariable @NotNull @Positive Integer ownerId) {
        // Failures here return a 500 whose body is an empty JSON array, so a client that parses
        // the body as a list still gets a list.
        try {
            log.warn("Deprecated /stream/history endpoint called for ownerType={}, ownerId={}. " +
                    "Use Last-Event-ID header on /stream/connect instead.", ownerType, ownerId);

            Integer workspaceId = getWorkspaceIdFromContext();
            OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
            // History is keyed by the same flow ID as reconnect, derived from the stored outline
            // id rather than from the owner path values.
            var outline = outlineService.getOutlineByOwner(type, ownerId, workspaceId);

            String flowId = getFlowId(outline.getId());
            List<SseMessageHistoryDto> messages = enhancedSseService
                    .getMessageHistoryForTheFlow(flowId, null);

            return ResponseEntity.ok(messages);
        } catch (Exception e) {
            log.error("Failed to fetch message history for {}:{}", ownerType, ownerId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(List.of());
        }
    }

    // ========== Collaboration & Locking Endpoints ==========

    /**
     * Acquire exclusive lock on outline for editing.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with lock state
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/lock", produces = "application/json")
    public ResponseEntity<ProposalOutlineLockStateDto> acquireLock(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws ProposalOutlineLockedException {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        // Acquire, release and heartbeat all pass the same owner, workspace and username tuple, so
        // a lock is identified by owner plus workspace and held by one username.
        TtlLockState lockState = lockService.acquireLock(type, ownerId, username, workspaceId);

        // Build response DTO
        return ResponseEntity.ok(buildLockStateDto(lockState, username));
    }

    /**
     * Release lock on outline.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with 204 No Content on success
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/unlock")
    public ResponseEntity<Void> releaseLock(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws ProposalOutlineLockedException {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        // Release returns 204 with no lock state; clients that need the new state must read it
        // through lock or heartbeat.
        lockService.releaseLock(type, ownerId, username, workspaceId);
        return ResponseEntity.noContent().build();
    }

    /**
     * Refresh lock heartbeat to keep it alive.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the owner ID
     * @return ResponseEntity with updated lock state
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/heartbeat", produces = "application/json")
    public ResponseEntity<ProposalOutlineLockStateDto> heartbeat(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) throws ProposalOutlineLockedException {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        TtlLockState lockState = lockService.heartbeat(type, ownerId, username, workspaceId);
        return ResponseEntity.ok(buildLockStateDto(lockState, username));
    }

    /**
     * Build lock state response DTO with TTL info.
     *
     * @param lockState the lock state
     * @param currentUsername the current requesting user
     * @return the DTO
     */
    private ProposalOutlineLockStateDto buildLockStateDto(TtlLockState lockState, String currentUsername) {
        // TTL is read from the lock service on every call, so the response always reports the
        // currently configured value rather than one fixed when the lock was taken.
        long ttlMinutes = lockService.getConfiguredTtlMinutes();
        return ProposalOutlineLockStateDto.builder()
                .locked(lockState.isLocked())
                .lockedBy(lockState.getLockedBy())
                .lockedAt(lockState.getLockedAt())
                .lockedByCurrentUser(currentUsername.equals(lockState.getLockedBy()))
                .ttlMinutes(ttlMinutes)
                .expiresAt(lockState.getLockedAt() != null
                        ? lockState.getLockedAt().plusMinutes(ttlMinutes)
                        : null)
                .build();
    }

    // ========== Document Integration Endpoints ==========

    /**
     * Start writing a document from a proposal outline item.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the proposal or workspace owner ID
     * @param itemId the outline item ID to write from
     * @param request the write request with allSections flag
     * @return ResponseEntity with 201 Created and document response
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/items/{itemId}/start-writing",
                 produces = "application/json")
    public ResponseEntity<StartWritingResponseDto> startWriting(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer itemId,
            @Valid @RequestBody StartWritingRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        // The allSections flag decides whether the document is started from the single item or
        // from every section. The response is 201 because a new document results.
        StartWritingResponseDto response =
                outlineService.startWriting(type, ownerId, itemId, request.isAllSections(), workspaceId);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Detach a document from an outline item for manual editing.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the proposal or workspace owner ID
     * @param itemId the outline item ID to detach from
     * @param request optional detach request
     * @return ResponseEntity with detach result
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}/items/{itemId}/detach",
                 produces = "application/json")
    public ResponseEntity<DetachDocumentResponseDto> detachDocument(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer itemId,
            @RequestBody(required = false) DetachDocumentRequestDto request
    ) {
        // The detach body is optional and may be null; it is handed to the auto-link service
        // unchanged together with the username.
        Integer workspaceId = getWorkspaceIdFromContext();

        // Get username from thread-local context
        Context context = ContextManager.getContext();
        String username = context.getUsername();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        DetachDocumentResponseDto response = autoLinkService.detachDocument(type, ownerId, itemId,
                workspaceId, request, username);

        return ResponseEntity.ok(response);
    }

    /**
     * Get all outline items linked to a document.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the proposal or workspace owner ID
     * @param documentId the document ID
     * @return list of linked outline items
     */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/documents/{documentId}/linked-items",
                produces = "application/json")
    public ResponseEntity<List<LinkedOutlineItemDto>> getLinkedOutlineItems(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer documentId
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();

        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        List<LinkedOutlineItemDto> items = outlineService.getLinkedItems(type, ownerId, documentId, workspaceId);

        return ResponseEntity.ok(items);
    }

    /**
     * Batch-update titles for multiple outline items.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the proposal or workspace owner ID
     * @param request the batch update request containing the title updates
     * @return ResponseEntity with 204 No Content on success
     */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}/items/batch-titles",
                produces = "application/json")
    public ResponseEntity<Void> batchUpdateTitles(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @Valid @RequestBody BatchUpdateTitlesRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        // An empty update list still returns 204; the controller does not check the list contents
        // beyond bean validation.
        outlineService.batchUpdateItemTitles(type, ownerId, request.getUpdates(), workspaceId);

        return ResponseEntity.noContent().build();
    }

    /**
     * Sync a document's headings back to the proposal outline.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the proposal or workspace owner ID
     * @param documentId the document ID whose headings are synced
     * @param request the sync headings request containing current document headings
     * @return ResponseEntity with sync result
     */
    @PutMapping(value = "/owner/{ownerType}/{ownerId}/documents/{documentId}/sync-headings",
                produces = "application/json")
    public ResponseEntity<SyncHeadingsResponseDto> syncHeadings(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @PathVariable @Positive Integer documentId,
            @Valid @RequestBody SyncHeadingsRequestDto request
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        Context userContext = ContextManager.getContext();
        String username = userContext.getUsername();
        // The username is passed along so the sync runs as the current user, unlike batch title
        // updates, which pass none.
        SyncHeadingsResponseDto response = outlineService.syncHeadings(
                type, ownerId, documentId, request.getHeadings(), workspaceId, username);

        return ResponseEntity.ok(response);
    }

    /**
     * Export proposal outline to DOCX.
     *
     * @param ownerType the owner type ({@link OutlineOwnerType})
     * @param ownerId the proposal or workspace owner ID
     * @param response the HTTP response for file download
     */
    @PostMapping("/owner/{ownerType}/{ownerId}/export")
    public void exportProposalOutline(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            HttpServletResponse response
    ) {
        Integer workspaceId = getWorkspaceIdFromContext();
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);

        log.info("Exporting outline for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        // Only a base name is passed; the export service writes the file and its headers directly
        // to the servlet response.
        String filename = "Outline_Export"; // Base filename

        // The method returns void and takes the servlet response, so Spring treats the response as
        // handled here. Nothing may be written to the response after this call.
        exportService.exportToDocx(type, ownerId, workspaceId, filename, response);
    }

    /**
     * Extract workspace ID from user context.
     *
     * @return the workspace ID
     */
    private Integer getWorkspaceIdFromContext() {
        // The context must already be set for the current thread before any endpoint runs; a null
        // context throws NullPointerException here.
        Context context = ContextManager.getContext();
        return context.getWorkspaceId();
    }
}
