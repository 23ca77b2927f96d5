/*
 * A single read-only endpoint that reads the message without removing it from the session, so
 * every call during that session returns the same text.
 */
package com.calvitra.session.controller;

import jakarta.servlet.http.HttpSession;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The licence expiry message the sign-in success handlers put into the session (expiry-message),
 * for the signed-in user; 204 when the sign-in had none to show.
 */
@RestController
public class SessionController {

    static final String EXPIRY_MESSAGE = "expiry-message";

    @GetMapping("/api/session/expiry-message")
    public ResponseEntity<Map<String, String>> expiryMessage(final HttpSession session) {
        // The instanceof pattern covers both a missing attribute and a non-string value, and
        // answers 204 in either case.
        return session.getAttribute(EXPIRY_MESSAGE) instanceof String message
                ? ResponseEntity.ok(Map.of("expiryMessage", message)) : ResponseEntity.noContent().build();
    }
}
