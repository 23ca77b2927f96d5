/*
 * Maps the owner-scoped analysis endpoints onto TechnicalAlignmentAnalysisService and
 * EnhancedSseService. Each handler turns the path's owner type into a TaOwnerType through
 * toOwnerType, takes the workspace from ContextManager and passes both on with the owner id, so
 * the workspace never comes from the request. Starting answers 202 with the analysis the service
 * returns, and reading answers the latest one. Streaming first resolves the latest analysis id,
 * then opens an SSE connection for the calling user on that analysis's flow id, replaying kept
 * events after Last-Event-ID.
 */
package com.calvitra.technicalalignment.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.entity.Context;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.TaAnalysisDto;
import com.calvitra.technicalalignment.dto.TaAnalysisStartRequestDto;
import com.calvitra.technicalalignment.service.TechnicalAlignmentAnalysisService;

import jakarta.validation.constraints.Positive;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * REST Controller for technical-alignment analyses of an owner (opportunity or misc-analysis), in
 * the caller's workspace.
 *
 * API Endpoints:
 * - POST /api/technical-alignment/owner/{ownerType}/{ownerId} - Start an analysis (202); 409 while one is in progress,
 *   404 for an unknown owner, an owner without documents or an unknown contract
 * - GET /api/technical-alignment/owner/{ownerType}/{ownerId} - The latest analysis with status, terms and contract scores
 * - GET /api/technical-alignment/owner/{ownerType}/{ownerId}/stream - SSE events of the latest analysis (with replay)
 */
@RestController
@RequestMapping("/api/technical-alignment")
@RequiredArgsConstructor
@Slf4j
public class TechnicalAlignmentController {

    private final TechnicalAlignmentAnalysisService analysisService;
    private final EnhancedSseService enhancedSseService;

    /**
     * Start an analysis of the owner's documents against contracts.
     *
     * Body:
     * {
     *   "documentIds": [1, 2],
     *   "contracts": [{"id": 7, "name": "Past work", "documents": [{"documentId": 3}]}]
     * }
     * All the owner's documents are taken when documentIds is empty.
     */
    @PostMapping(value = "/owner/{ownerType}/{ownerId}", produces = "application/json")
    public ResponseEntity<TaAnalysisDto> startAnalysis(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @RequestBody TaAnalysisStartRequestDto request
    ) {
        // The workspace comes from the request context, never from the path or body.
        Integer workspaceId = ContextManager.getContext().getWorkspaceId();
        log.info("Starting technical alignment for ownerType={}, ownerId={}, workspaceId={}", ownerType, ownerId, workspaceId);

        // toOwnerType runs before the service, so an unknown type answers 404 before any work
        // starts.
        TaAnalysisDto started = analysisService.startAnalysis(toOwnerType(ownerType), ownerId, workspaceId, request);
        // 202 marks a started run, not a finished one; the body is the state the service returned.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(started);
    }

    @GetMapping(value = "/owner/{ownerType}/{ownerId}", produces = "application/json")
    public ResponseEntity<TaAnalysisDto> getLatestAnalysis(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId
    ) {
        // Scoped to the caller's workspace, like startAnalysis.
        Integer workspaceId = ContextManager.getContext().getWorkspaceId();
        return ResponseEntity.ok(analysisService.getLatestAnalysis(toOwnerType(ownerType), ownerId, workspaceId));
    }

    /** Subscribe to the events of the owner's latest analysis; the kept ones after Last-Event-ID come first. */
    @GetMapping(value = "/owner/{ownerType}/{ownerId}/stream", produces = "text/event-stream")
    public SseEmitter streamAnalysis(
            @PathVariable String ownerType,
            @PathVariable @Positive Integer ownerId,
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId
    ) throws IOException {
        // The context is read once, so the user name and the workspace come from the same
        // snapshot.
        Context context = ContextManager.getContext();
        // Binds the stream to whichever analysis is latest at subscribe time; an analysis started
        // later has its own flow id and needs a new subscription.
        Integer analysisId = analysisService.getLatestAnalysisId(toOwnerType(ownerType), ownerId, context.getWorkspaceId());
        // The Last-Event-ID header is passed on unparsed, and as null when the client sent none.
        return enhancedSseService.createConnectionWithReplay(context.getUsername(),
                TechnicalAlignmentAnalysisService.flowId(analysisId), lastEventId);
    }

    /** "opportunity" or "misc-analysis" (any case); another owner type is unknown (404). */
    private static TaOwnerType toOwnerType(String ownerType) {
        // Normalised to the enum literal form: "misc-analysis" becomes MISC_ANALYSIS and "
        // Opportunity " becomes OPPORTUNITY; lookupLiteral returns null when no literal matches.
        TaOwnerType type = TaOwnerType.lookupLiteral(ownerType.trim().toUpperCase().replace('-', '_'));
        if (type == null) {
            // An unknown type answers 404, like an unknown owner, rather than 400.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown owner type " + ownerType);
        }
        return type;
    }
}
