/*
 * Turns a VisiException thrown by VisiController into an error response. It tells a rate limit
 * from other refusals by the message text, and the chat endpoint from the rest by the request
 * path.
 */
package com.calvitra.visi.controller.advisor;

import com.calvitra.visi.controller.VisiController;
import com.calvitra.visi.exception.VisiException;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * A refused VISI request (blank prompt, rate limit, unknown entity type): the chat endpoints answer
 * with one visi-chat-error-event {errorCode, userMessage} on the event stream, the others with the
 * same JSON; 429 for the rate limit, else 400.
 */
@RestControllerAdvice(assignableTypes = VisiController.class)
public class VisiControllerAdvisor {

    @ExceptionHandler(VisiException.class)
    public ResponseEntity<String> handleVisiException(final VisiException ex, final HttpServletRequest request) {
        // Only a message starting with "Rate limit" maps to RATE_LIMITED and 429; a null message
        // counts as an invalid request.
        final boolean rateLimited = ex.getMessage() != null && ex.getMessage().startsWith("Rate limit");
        final JSONObject data = new JSONObject();
        data.put("errorCode", rateLimited ? "RATE_LIMITED" : "INVALID_REQUEST");
        data.put("userMessage", ex.getMessage());
        final HttpStatus status = rateLimited ? HttpStatus.TOO_MANY_REQUESTS : HttpStatus.BAD_REQUEST;
        // Matched by path suffix alone, so any URI ending in /chat takes the event-stream form.
        if (request.getRequestURI().endsWith("/chat")) {
            // JSONObject.toString writes a single line, so the frame has one data line, and the
            // blank line after it closes the event.
            return ResponseEntity.status(status).contentType(MediaType.TEXT_EVENT_STREAM)
                    .body("event:visi-chat-error-event\ndata:" + data + "\n\n");
        }
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(data.toString());
    }
}
