/*
 * Keeps three maps keyed by flow id: live emitters, kept events, and futures waiting for a first
 * subscriber. Each flow's history list also serves as that flow's lock. Broadcasting, replaying
 * and idle pruning of one flow therefore never interleave, while different flows run in parallel.
 * A single scheduler thread, started in the constructor and stopped on shutdown, runs the periodic
 * idle sweep and the delayed per-flow cleanups. sendMessage and complete work on the emitter lists
 * directly and leave the history untouched.
 */
package com.calvitra.sse.service;

import com.calvitra.sse.dto.SseMessageHistoryDto;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Server-sent event channels per flow: a client subscribes to a flow id (an upload batch, an
 * analysis run) and receives every event broadcast to that flow while it is connected.
 * Every event gets an id and is kept in the flow's history (the newest {@value #HISTORY_LIMIT}),
 * so a client that connects late or reconnects with a Last-Event-ID is sent what it missed. A
 * flow's history is dropped when the flow is cleaned up, or once no event was sent to it for as
 * long as a connection lasts.
 */
@Slf4j
@Service
public class EnhancedSseService {

    /**
     * Thirty minutes. This is both how long an emitter stays open and how long a flow's history
     * may go without a new event before the sweep drops it.
     */
    static final long TIMEOUT_MS = 30 * 60 * 1000L;
    /**
     * With 1000 events kept, the 1001st broadcast evicts the oldest, so a client further behind
     * than that cannot get all of its gap back.
     */
    static final int HISTORY_LIMIT = 1000;

    private record Connection(String username, SseEmitter emitter) {
    }

    /**
     * The lists are CopyOnWriteArrayList, so a broadcast can iterate one while emitter callbacks
     * on other threads remove entries.
     */
    private final Map<String, List<Connection>> flows = new ConcurrentHashMap<>();
    /**
     * These are plain ArrayLists, read or changed only while holding the list's own monitor.
     */
    private final Map<String, List<SseMessageHistoryDto>> history = new ConcurrentHashMap<>();
    private final Map<String, List<CompletableFuture<Boolean>>> connectionWaiters = new ConcurrentHashMap<>();
    /**
     * One counter serves all flows, so ids rise in send order across the service and each flow's
     * ids have gaps; after() relies only on them rising.
     */
    private final AtomicLong eventIds = new AtomicLong();
    /**
     * A single thread, so sweeps and delayed cleanups run one at a time.
     */
    private final ScheduledExecutorService cleanup = Executors.newSingleThreadScheduledExecutor();

    /**
     * Defaults to 300000 ms, five minutes.
     */
    @Value("${sse.flow.cleanup-delay-ms:300000}")
    private long cleanupDelayMs;

    public EnhancedSseService() {
        // First sweep after one minute, then every minute. With a fixed delay, a slow sweep
        // postpones the next one instead of overlapping it.
        cleanup.scheduleWithFixedDelay(this::dropIdleHistories, 1, 1, TimeUnit.MINUTES);
    }

    /** Subscribes the user to the flow; the first event, "connected", names the flow. */
    public SseEmitter createConnection(final String username, final String flowId) throws IOException {
        final SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        final Connection connection = new Connection(username, emitter);
        // The list stays in the map after its last emitter leaves; only complete takes it out.
        final List<Connection> connections = flows.computeIfAbsent(flowId, f -> new CopyOnWriteArrayList<>());
        connections.add(connection);
        // Completion, timeout and error all detach the emitter from this exact list, so a closed
        // client stops receiving broadcasts.
        final Runnable remove = () -> connections.remove(connection);
        emitter.onCompletion(remove);
        emitter.onTimeout(remove);
        emitter.onError(e -> remove.run());
        emitter.send(SseEmitter.event().name("connected").data(Map.of("flowId", flowId)));
        // Runs after the greeting is sent, so a waiter that then broadcasts knows the subscriber
        // is already in the list.
        notifyConnectionWaiters(flowId);
        return emitter;
    }

    /**
     * Subscribes the user to the flow and first sends the flow's kept events after lastEventId, or
     * all of them when lastEventId is null or not a number.
     */
    public SseEmitter createConnectionWithReplay(final String username, final String flowId, final String lastEventId)
            throws IOException {
        // Creates the history list if absent, so there is a monitor to hold even before the first
        // broadcast.
        final List<SseMessageHistoryDto> kept = history.computeIfAbsent(flowId, f -> new ArrayList<>());
        // Held while replaying so that no broadcast to this flow falls between the replay and the
        // subscription.
        synchronized (kept) {
            // The subscriber is added while the lock is held, so a broadcast waiting on the lock
            // reaches it only after the replay and events stay in id order. Example: kept ids 5,
            // 6, 7 with lastEventId "6" give connected, then 7, then later events.
            final SseEmitter emitter = createConnection(username, flowId);
            for (SseMessageHistoryDto message : after(kept, lastEventId)) {
                emitter.send(SseEmitter.event().id(String.valueOf(message.getId())).name(message.getEvent()).data(message.getData()));
            }
            return emitter;
        }
    }

    /** The flow's kept events after lastEventId (all when it is null). */
    public List<SseMessageHistoryDto> getMessageHistoryForTheFlow(final String flowId, final String lastEventId) {
        // Uses get rather than computeIfAbsent, so reading an unknown flow creates no entry.
        final List<SseMessageHistoryDto> kept = history.get(flowId);
        if (kept == null) {
            return List.of();
        }
        synchronized (kept) {
            // Returns a new list, so the caller can iterate it after the lock is released.
            return after(kept, lastEventId);
        }
    }

    public void broadcastToFlow(final String flowId, final String event, final Object data) {
        broadcastToFlow(flowId, event, data, null);
    }

    /**
     * Sends the event to every client subscribed to the flow and keeps it in the flow's history. The
     * user who started the flow (initiatorUserId, may be null) is logged with it. A client that
     * cannot be written to is dropped.
     */
    public void broadcastToFlow(final String flowId, final String event, final Object data, final String initiatorUserId) {
        // Created on the first broadcast, so events are kept before anyone subscribes, ready for a
        // later replay.
        final List<SseMessageHistoryDto> kept = history.computeIfAbsent(flowId, f -> new ArrayList<>());
        synchronized (kept) {
            final SseMessageHistoryDto message = SseMessageHistoryDto.builder()
                    .id(eventIds.incrementAndGet()).flowId(flowId).event(event).data(data).timestamp(OffsetDateTime.now()).build();
            kept.add(message);
            if (kept.size() > HISTORY_LIMIT) {
                // The list is only ever one over the limit, so one removal restores the cap.
                kept.remove(0);
            }
            // Falls back to an empty list when nobody has subscribed; the event is still kept.
            final List<Connection> connections = flows.getOrDefault(flowId, List.of());
            log.debug("Event {} to {} subscriber(s) of flow {} started by {}", event, connections.size(), flowId, initiatorUserId);
            for (Connection c : connections) {
                try {
                    c.emitter().send(SseEmitter.event().id(String.valueOf(message.getId())).name(event).data(data));
                } catch (IOException | IllegalStateException e) {
                    log.info("Dropping SSE subscriber {} of flow {}: {}", c.username(), flowId, e.getMessage());
                    // CopyOnWriteArrayList allows removal during the loop, which keeps walking its
                    // snapshot, so later subscribers still get the event. IllegalStateException
                    // covers an emitter that has already completed.
                    connections.remove(c);
                }
            }
        }
    }

    /** Drops the flow's kept events now. */
    public void clearFlowMessages(final String flowId) {
        // Subscribers stay connected; only the replay history goes. A broadcast after this starts
        // a fresh list.
        history.remove(flowId);
    }

    /** Drops the flow's kept events after the cleanup delay, leaving time for late reconnects. */
    public void scheduleFlowCleanup(final String flowId) {
        // Runs on the single cleanup thread. A new broadcast within the delay does not cancel it.
        cleanup.schedule(() -> clearFlowMessages(flowId), cleanupDelayMs, TimeUnit.MILLISECONDS);
    }

    /** Completes with true once a client is subscribed to the flow, or with false after timeoutMs. */
    public CompletableFuture<Boolean> waitForFlowConnection(final String flowId, final long timeoutMs) {
        final CompletableFuture<Boolean> waiter = new CompletableFuture<>();
        final List<CompletableFuture<Boolean>> waiters = connectionWaiters.computeIfAbsent(flowId, f -> new CopyOnWriteArrayList<>());
        waiters.add(waiter);
        // Checks after registering the waiter, so a subscriber arriving between the add and the
        // check is still caught by notifyConnectionWaiters.
        if (!flows.getOrDefault(flowId, List.of()).isEmpty()) {
            waiter.complete(true);
        }
        // Whether completed by a connection or by the timeout, the future removes itself from the
        // waiter list.
        waiter.whenComplete((connected, e) -> waiters.remove(waiter));
        // completeOnTimeout returns this same future, so the caller gets false only when no
        // subscriber came within timeoutMs.
        return waiter.completeOnTimeout(false, timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void notifyConnectionWaiters(final String flowId) {
        final List<CompletableFuture<Boolean>> waiters = connectionWaiters.get(flowId);
        if (waiters != null) {
            // complete(true) on a future that is already done does nothing, so repeated
            // connections have no further effect.
            waiters.forEach(w -> w.complete(true));
        }
    }

    private static List<SseMessageHistoryDto> after(final List<SseMessageHistoryDto> kept, final String lastEventId) {
        // -1 is below every id from the counter, which starts at 1, so every kept event passes.
        long last = -1;
        // Up to 18 digits always fits in a long, so parseLong cannot overflow. Values such as
        // "12a", negatives or 19 digits fall back to all events. Example: " 42 " trims to 42 and
        // returns ids above 42.
        if (lastEventId != null && lastEventId.trim().matches("\\d{1,18}")) {
            last = Long.parseLong(lastEventId.trim());
        }
        final long from = last;
        return kept.stream().filter(m -> m.getId() > from).toList();
    }

    private void dropIdleHistories() {
        // The cut-off is now minus thirty minutes.
        final OffsetDateTime idleSince = OffsetDateTime.now().minusNanos(TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS));
        history.forEach((flowId, kept) -> {
            synchronized (kept) {
                // The last element is the newest event, because events are appended in order under
                // the lock. An empty list is one created by a replay before any broadcast.
                if (kept.isEmpty() || kept.get(kept.size() - 1).getTimestamp().isBefore(idleSince)) {
                    // The two-argument remove drops the entry only if it still maps to this list,
                    // so a list that replaced it meanwhile survives.
                    history.remove(flowId, kept);
                }
            }
        });
    }

    @PreDestroy
    void shutdown() {
        // Interrupts a running sweep and discards the pending delayed cleanups.
        cleanup.shutdownNow();
    }

    /**
     * Sends one event to the clients of a connection id (the flow id they subscribed with); the
     * event id, when given, lets a client name the last event it received.
     */
    public void sendMessage(final String connectionId, final String event, final Object data, final String eventId) {
        // Sends without an id from the counter and without keeping the event, so a reconnecting
        // client is not replayed this message.
        for (Connection c : flows.getOrDefault(connectionId, List.of())) {
            try {
                final SseEmitter.SseEventBuilder builder = SseEmitter.event().name(event).data(data);
                c.emitter().send(eventId != null ? builder.id(eventId) : builder);
            } catch (IOException | IllegalStateException e) {
                log.info("Dropping SSE subscriber {} of {}: {}", c.username(), connectionId, e.getMessage());
                // Looks the list up again; if complete has already removed it, the removal goes to
                // an empty default.
                flows.getOrDefault(connectionId, List.of()).remove(c);
            }
        }
    }

    /** Sends a final "complete" event with the data and ends the connection's streams. */
    public void complete(final String connectionId, final Object data) {
        // The complete event is sent before the list leaves the map; in the other order
        // sendMessage would find no subscribers.
        sendMessage(connectionId, "complete", data, null);
        final List<Connection> connections = flows.remove(connectionId);
        if (connections != null) {
            // The list is already out of the map, so no later broadcast reaches these emitters.
            connections.forEach(c -> c.emitter().complete());
        }
    }
}
