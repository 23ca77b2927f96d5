/*
 * Catches SharepointAuthenticationRequiredException thrown from the collection controllers and
 * turns it into a 401 response whose JSON body carries a fixed error code and the exception
 * message.
 */
package com.calvitra.collection.controller.advisor;

import com.calvitra.collection.exception.SharepointAuthenticationRequiredException;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice("com.calvitra.collection.controller")
public class CollectionControllerAdvisor {

    @ExceptionHandler(SharepointAuthenticationRequiredException.class)
    public ResponseEntity<Map<String, String>> handleSharepointAuthRequired(SharepointAuthenticationRequiredException ex) {
        // Map.of rejects null values, so a null exception message makes this line throw instead of
        // building the body.
        Map<String, String> error = Map.of(
            "error", "SHAREPOINT_AUTH_REQUIRED",
            "message", ex.getMessage()
        );

        return ResponseEntity
            .status(HttpStatus.UNAUTHORIZED)
            .body(error);
    }
}
