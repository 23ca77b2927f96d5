package com.calvitra.sse.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Server-sent event channels per flow: a client subscribes to a flow id (an upload batch, an
 * analysis run) and receives every event broadcast to that flow while it is connected.
 */
@Slf4j
@Service
public class EnhancedSseService {

    static final long TIMEOUT_MS = 30 * 60 * 1000L;

    private record Connection(String username, SseEmitter emitter) {
    }

    private final Map<String, List<Connection>> flows = new ConcurrentHashMap<>();

    /** Subscribes the user to the flow; the first event, "connected", names the flow. */
    public SseEmitter createConnection(final String username, final String flowId) throws IOException {
        final SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        final Connection connection = new Connection(username, emitter);
        final List<Connection> connections = flows.computeIfAbsent(flowId, f -> new CopyOnWriteArrayList<>());
        connections.add(connection);
        final Runnable remove = () -> connections.remove(connection);
        emitter.onCompletion(remove);
        emitter.onTimeout(remove);
        emitter.onError(e -> remove.run());
        emitter.send(SseEmitter.event().name("connected").data(Map.of("flowId", flowId)));
        return emitter;
    }

    public void broadcastToFlow(final String flowId, final String event, final Object data) {
        broadcastToFlow(flowId, event, data, null);
    }

    /**
     * Sends the event to every client subscribed to the flow. The user who started the flow
     * (initiatorUserId, may be null) is logged with it. A client that cannot be written to is dropped.
     */
    public void broadcastToFlow(final String flowId, final String event, final Object data, final String initiatorUserId) {
        final List<Connection> connections = flows.getOrDefault(flowId, List.of());
        log.debug("Event {} to {} subscriber(s) of flow {} started by {}", event, connections.size(), flowId, initiatorUserId);
        for (Connection c : connections) {
            try {
                c.emitter().send(SseEmitter.event().name(event).data(data));
            } catch (IOException | IllegalStateException e) {
                log.info("Dropping SSE subscriber {} of flow {}: {}", c.username(), flowId, e.getMessage());
                connections.remove(c);
            }
        }
    }

    /**
     * Sends one event to the clients of a connection id (the flow id they subscribed with); the
     * event id, when given, lets a client name the last event it received.
     */
    public void sendMessage(final String connectionId, final String event, final Object data, final String eventId) {
        for (Connection c : flows.getOrDefault(connectionId, List.of())) {
            try {
                final SseEmitter.SseEventBuilder builder = SseEmitter.event().name(event).data(data);
                c.emitter().send(eventId != null ? builder.id(eventId) : builder);
            } catch (IOException | IllegalStateException e) {
                log.info("Dropping SSE subscriber {} of {}: {}", c.username(), connectionId, e.getMessage());
                flows.getOrDefault(connectionId, List.of()).remove(c);
            }
        }
    }

    /** Sends a final "complete" event with the data and ends the connection's streams. */
    public void complete(final String connectionId, final Object data) {
        sendMessage(connectionId, "complete", data, null);
        final List<Connection> connections = flows.remove(connectionId);
        if (connections != null) {
            connections.forEach(c -> c.emitter().complete());
        }
    }
}
