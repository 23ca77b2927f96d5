package com.calvitra.queue.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.sse.service.EnhancedSseService;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** The event stream of queued documents (queued, completed, failed), by the flow id an upload or save answered. */
@RestController
@RequestMapping("/document/queue")
@RequiredArgsConstructor
public class DocumentQueueController {

    private final EnhancedSseService enhancedSseService;

    /** Subscribes the signed-in user to the flow, first sending its kept events after Last-Event-ID (all without one). */
    @GetMapping(value = "/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter connect(@RequestParam final String flowId,
                              @RequestHeader(value = "Last-Event-ID", required = false) final String lastEventId) throws IOException {
        return enhancedSseService.createConnectionWithReplay(ContextManager.getContext().getUsername(), flowId, lastEventId);
    }
}
