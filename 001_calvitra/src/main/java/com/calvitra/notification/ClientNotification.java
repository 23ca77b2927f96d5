/*
 * register creates a 30-minute emitter, adds it to the user's list and hooks completion, timeout
 * and error so the emitter removes itself. notify sends one event to every emitter in that user's
 * list. The lists are CopyOnWriteArrayLists inside a ConcurrentHashMap, so notify can drop
 * emitters while it iterates and register can run at the same time.
 */
package com.calvitra.notification;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Server-sent event channels per user: each open client of the user gets the user's events. */
@Slf4j
@Component
public class ClientNotification {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    static final long TIMEOUT_MS = 30 * 60 * 1000L;

    private final Map<String, List<SseEmitter>> clients = new ConcurrentHashMap<>();

    /** Opens a channel for one client of the user. */
    public SseEmitter register(final String username) {
        final SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        // computeIfAbsent hands every client of one user the same list, and that list stays in the
        // map even after it empties.
        final List<SseEmitter> emitters = clients.computeIfAbsent(username, u -> new CopyOnWriteArrayList<>());
        emitters.add(emitter);
        // The callbacks capture this list, so an emitter that ends removes itself only from its
        // own user's list.
        emitter.onCompletion(() -> emitters.remove(emitter));
        emitter.onTimeout(() -> emitters.remove(emitter));
        emitter.onError(e -> emitters.remove(emitter));
        return emitter;
    }

    /** Sends the event to each open client of the user; clients that cannot be written to are dropped. */
    public void notify(final String username, final String event, final Object data) {
        // An unknown user gets an empty list, so nothing is sent.
        final List<SseEmitter> emitters = clients.getOrDefault(username, List.of());
        // A copy-on-write list iterates over a snapshot, so removing an emitter in the catch does
        // not disturb the loop.
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event().name(event).data(data));
            } catch (IOException | IllegalStateException e) {
                log.info("Dropping SSE client of {}: {}", username, e.getMessage());
                emitters.remove(emitter);
            }
        }
    }
}
