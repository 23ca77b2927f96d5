/*
 * Serves /document/queue, taking the username and workspace from ContextManager's current context
 * rather than from request parameters. A client posts its file list to queue, which creates the
 * queue entries and a flowId through DocumentQueueServiceManager and then hands the request and
 * its result to DocumentQueueIntakeService. The client opens stream/connect with that flowId and
 * posts each local file's bytes to upload. A GenericBadRequestException thrown by any handler here
 * becomes a 400 whose body is the exception's message.
 */
package com.calvitra.queue.controller;

import com.calvitra.collection.service.ConnectorService;
import com.calvitra.common.ContextManager;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.service.DocumentQueueIntakeService;
import com.calvitra.queue.service.DocumentQueueServiceManager;
import com.calvitra.queue.service.DocumentQueueStatusManager;
import com.calvitra.sse.service.EnhancedSseService;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The event stream of queued documents (queued, progress, completed, failed), by the flow id an upload or save answered, and
 * the queued intake of files into a folder: queuing them, a local file's content, and the signed-in user's processing status.
 */
@RestController
@RequestMapping("/document/queue")
@RequiredArgsConstructor
public class DocumentQueueController {

    private final EnhancedSseService enhancedSseService;
    private final DocumentQueueServiceManager documentQueueServiceManager;
    private final DocumentQueueIntakeService documentQueueIntakeService;
    private final DocumentQueueStatusManager documentQueueStatusManager;

    /** Subscribes the signed-in user to the flow, first sending its kept events after Last-Event-ID (all without one). */
    @GetMapping(value = "/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter connect(@RequestParam final String flowId,
                              @RequestHeader(value = "Last-Event-ID", required = false) final String lastEventId) throws IOException {
        // lastEventId is passed on as received, possibly null, so the replay rule lives in
        // EnhancedSseService; the connection is keyed by the current username and the flow.
        return enhancedSseService.createConnectionWithReplay(ContextManager.getContext().getUsername(), flowId, lastEventId);
    }

    /**
     * Queues the files for the folder under a new flow: local files await their content, SharePoint files are fetched with
     * the session's SharePoint tokens once a client follows the flow; files already analysed there are not queued again.
     */
    @PostMapping
    public ResponseEntity<DocumentCollectionResponseDTO> queue(@RequestBody final DocumentsDTO documents, final HttpSession session)
            throws SQLException {
        final Context context = ContextManager.getContext();
        // The tokens are used only when the session's access token attribute is a String, with the
        // refresh token and expiry read from the same session as Strings; otherwise token is null
        // and is passed on as null to both services.
        final AccessTokenResponse token = session.getAttribute(ConnectorService.ACCESS_TOKEN) instanceof String accessToken
                ? new AccessTokenResponse(accessToken, (String) session.getAttribute(ConnectorService.REFRESH_TOKEN),
                (String) session.getAttribute(ConnectorService.EXPIRES_IN)) : null;
        // Runs first, so the response with its flowId and its split into local and SharePoint
        // files exists before the intake service is called.
        final DocumentCollectionResponseDTO queued = documentQueueServiceManager.initializeQueue(documents, context.getUsername(),
                context.getWorkspaceId(), token);
        // Receives the queued result as well as the request, and the same workspace and token.
        documentQueueIntakeService.fetchWhenFollowed(documents, queued, context.getWorkspaceId(), token);
        return ResponseEntity.ok(queued);
    }

    /** The content of a queued local file, matched by its SHA-256; it is analysed into its folder (202). Unannounced: 400. */
    @PostMapping("/upload")
    public ResponseEntity<IndexFile> upload(@RequestParam("file") final MultipartFile file) throws IOException {
        // The current username goes with the file so the intake service can match the content
        // against that user's queued files. 202 reflects that the analysis goes on after the
        // response.
        return ResponseEntity.accepted().body(documentQueueIntakeService.receive(ContextManager.getContext().getUsername(), file));
    }

    /** The signed-in user's queued documents with their processing status. */
    @GetMapping("/status")
    public ResponseEntity<List<DocumentQueueProcessingInfo>> status() {
        // Scoped by username only; the workspace plays no part.
        return ResponseEntity.ok(documentQueueStatusManager.getUserProcessingStatus(ContextManager.getContext().getUsername()));
    }

    /** An unknown folder, or content no queued file awaits, answered with its message. */
    @ExceptionHandler(GenericBadRequestException.class)
    public ResponseEntity<String> handleBadRequest(final GenericBadRequestException e) {
        // A local @ExceptionHandler, so it applies only to this controller's methods.
        return ResponseEntity.badRequest().body(e.getMessage());
    }
}
