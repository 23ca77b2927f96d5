/*
 * createEmitter stores a 10-minute emitter under its key, notify sends to whichever emitter the
 * key holds now, and complete takes it out and ends it. Every removal except complete's uses
 * remove(key, emitter), which acts only while the map still holds that exact emitter.
 */
package com.calvitra.notification;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * One server-sent event stream per key (a user and a feature): the request creates it, background
 * work sends events to it and completes it. A new stream under a key replaces the old one.
 */
@Slf4j
@Service
public class ServerSentEventsService {

    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    static final long TIMEOUT_MS = 10 * 60 * 1000L;

    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    public SseEmitter createEmitter(final String key) {
        final SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        // The two-argument remove means a replaced stream that ends later does not evict the newer
        // stream under the same key.
        emitter.onCompletion(() -> emitters.remove(key, emitter));
        emitter.onTimeout(() -> emitters.remove(key, emitter));
        emitter.onError(e -> emitters.remove(key, emitter));
        // The callbacks are registered before the put. put replaces any earlier emitter under the
        // key without completing it.
        emitters.put(key, emitter);
        return emitter;
    }

    /** Sends the event to the key's stream; nothing when it has none. A stream that cannot be written to is dropped. */
    public void notify(final String key, final String event, final Object data) {
        final SseEmitter emitter = emitters.get(key);
        if (emitter == null) {
            log.debug("No SSE stream {} for event {}", key, event);
            return;
        }
        try {
            emitter.send(SseEmitter.event().name(event).data(data));
        } catch (IOException | IllegalStateException e) {
            log.info("Dropping SSE stream {}: {}", key, e.getMessage());
            // Again removed only if it is still the key's stream, so a stream that replaced it in
            // the meantime stays.
            emitters.remove(key, emitter);
        }
    }

    /** Sends the message (when not empty) as a "complete" event and ends the key's stream. */
    public void complete(final String key, final String message) {
        // The emitter is removed first, so a later notify for the key finds nothing, even when the
        // send below fails.
        final SseEmitter emitter = emitters.remove(key);
        if (emitter == null) {
            return;
        }
        try {
            // A null or empty message ends the stream with no "complete" event.
            if (message != null && !message.isEmpty()) {
                emitter.send(SseEmitter.event().name("complete").data(message));
            }
            emitter.complete();
        } catch (IOException | IllegalStateException e) {
            // When sending fails, complete() is not reached. The stream is already out of the map,
            // so only a log line remains.
            log.info("SSE stream {} closed before completion: {}", key, e.getMessage());
        }
    }
}
