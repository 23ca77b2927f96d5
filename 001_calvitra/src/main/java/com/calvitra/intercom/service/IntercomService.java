/*
 * Posts user events as JSON with a bearer token to the configured events endpoint, one call per
 * event. The event is sent once, with no retry.
 */
package com.calvitra.intercom.service;

import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * Sends user events to the analytics service (Intercom's events API) at intercom.api.url. With no
 * URL set, no event is sent. A failed send is logged and never reaches the caller.
 */
@Slf4j
@Service
public class IntercomService {

    /**
     * Base URL of the events API; it is empty unless configured, and an empty URL turns sending
     * off.
     */
    private final String url;
    private final String token;
    private final RestClient restClient = RestClient.create();

    public IntercomService(@Value("${intercom.api.url:}") final String url,
                           @Value("${intercom.api.token:}") final String token) {
        this.url = url;
        this.token = token;
    }

    /**
     * When called through the Spring bean, this runs on another thread, so the caller neither
     * waits for the request nor sees its errors.
     */
    @Async
    public void sendUserEvent(final String username, final String eventName, final Date createdAt) {
        if (url.isBlank()) {
            return;
        }
        try {
            // created_at is sent in whole seconds since the epoch: a Date of 1,700,000,000,500 ms
            // gives 1,700,000,000.
            restClient.post()
                    .uri(url + "/events")
                    .header("Authorization", "Bearer " + token)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(Map.of("user_id", username, "event_name", eventName, "created_at", createdAt.getTime() / 1000))
                    .retrieve()
                    .toBodilessEntity();
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.warn("Could not send event {} for {}: {}", eventName, username, e.getMessage());
        }
    }
}
