package com.calvitra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Intercom analytics events API that IntercomService posts to: POST
 * {prefix}/events stores the event, GET {prefix}/events lists the events received so far.
 */
final class IntercomStub {

    private IntercomStub() {
    }

    static void register(final HttpServer server, final String prefix) {
        final List<Object> events = new ArrayList<>();
        // No Authorization header is checked, unlike Intercom's API, which rejects requests
        // without a valid access token.
        server.createContext(prefix + "/events", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                final Map<?, ?> event = Http.JSON.readValue(Http.body(exchange), Map.class);
                synchronized (events) {
                    events.add(event);
                }
                Http.json(exchange, 202, Map.of("type", "event.accepted"));
            } else {
                synchronized (events) {
                    Http.json(exchange, 200, events);
                }
            }
        });
    }
}
