/*
 * Serves the /visi HTTP endpoints: two chat endpoints that stream server-sent events through an
 * SseEmitter, and two document lookups. Every handler first calls requireEnabled for the VISI_CHAT
 * flag and then hands the request to VisiService or VisiDocumentService. Only the RAG chat handler
 * catches service failures. It answers them with a fallback emitter that carries one error event,
 * so the client still gets an event stream it can parse.
 */
package com.calvitra.visi.controller;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.dto.VisiDocumentDto;
import com.calvitra.visi.entity.RagChatRequest;
import com.calvitra.visi.entity.VisiChatRequest;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.service.VisiDocumentService;
import com.calvitra.visi.service.VisiService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@RestController
@RequestMapping("/visi")
@RequiredArgsConstructor
public class VisiController {
    private final FeatureFlagService featureFlagService;
    private final VisiService visiService;
    private final VisiDocumentService visiDocumentService;


    /**
     * Exceptions from processChat are not caught here, so they leave the handler instead of
     * turning into an error event.
     */
    @PostMapping(value = "/chat", produces = "text/event-stream")
    public SseEmitter processChat(@RequestBody VisiChatRequest visiChatRequest) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_CHAT);

        return visiService.processChat(visiChatRequest);
    }

    /**
     * The path has no leading slash, but Spring joins it to the class mapping as /visi/rag/chat.
     */
    @PostMapping(value = "rag/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter processRagChat(@RequestBody RagChatRequest ragChatRequest, HttpServletRequest httpServletRequest) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_CHAT);

        // Any exception from the service, runtime ones included, is logged and swapped for the
        // fallback stream. The client sees only the generic INTERNAL code, never the exception
        // details.
        try {
            return visiService.processRagChat(ragChatRequest, httpServletRequest);
        } catch (Exception e) {
            log.error("Failed to process RAG chat request", e);
            return errorEmitter();
        }
    }

    /**
     * Builds an emitter that already holds one "visi-chat-error-event" event, a JSON object with
     * errorCode and userMessage taken from VisiChatErrorCode.INTERNAL, and is already completed.
     * Spring holds events sent before the emitter is returned and flushes them once the response
     * starts.
     */
    private SseEmitter errorEmitter() {
        SseEmitter emitter = new SseEmitter();
        try {
            var payload = VisiChatErrorPayload.from(VisiChatErrorCode.INTERNAL);
            var data = new JSONObject();
            data.put("errorCode", payload.getErrorCode());
            data.put("userMessage", payload.getUserMessage());
            emitter.send(SseEmitter.event()
                    .name("visi-chat-error-event")
                    .data(data.toString()));
            emitter.complete();
        } catch (Exception ex) {
            log.error("Failed to send error through fallback emitter", ex);
            emitter.completeWithError(ex);
        }
        return emitter;
    }

    @GetMapping("/documents")
    public List<VisiDocumentDto> getDocuments(@RequestParam String entityType,
                                              @RequestParam Integer entityId) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_CHAT);
        return visiDocumentService.getDocuments(entityType, entityId);
    }

    /**
     * Spring binds hashes from repeated query parameters or from one comma-separated value.
     */
    @GetMapping("/documents/status")
    public Map<String, String> getDocumentStatus(@RequestParam List<String> hashes) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_CHAT);
        return visiDocumentService.getDocumentStatus(hashes);
    }

}
