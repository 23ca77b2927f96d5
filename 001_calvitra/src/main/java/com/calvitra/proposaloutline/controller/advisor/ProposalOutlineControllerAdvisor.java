/*
 * Turns outline exceptions thrown by controllers under com.calvitra.proposaloutline.controller
 * into HTTP responses. Not found gives 404, conflict 409, content, validation and
 * IllegalArgumentException give 400, and locked gives 423. Controllers outside that package never
 * use these mappings, and only the 400 path logs.
 */
package com.calvitra.proposaloutline.controller.advisor;

import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineContentException;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.OutlineValidationException;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/** The outline controllers' refusals, answered with their status and the exception message as the body. */
@Slf4j
@ControllerAdvice(basePackages = "com.calvitra.proposaloutline.controller")
public class ProposalOutlineControllerAdvisor {

    @ExceptionHandler(OutlineNotFoundException.class)
    public ResponseEntity<String> handleNotFound(OutlineNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    @ExceptionHandler(OutlineConflictException.class)
    public ResponseEntity<String> handleConflict(OutlineConflictException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    /**
     * Any IllegalArgumentException raised while serving these controllers, including one from a
     * library they call, is answered as 400 with its message, which may be null.
     */
    @ExceptionHandler({OutlineContentException.class, OutlineValidationException.class, IllegalArgumentException.class})
    public ResponseEntity<String> handleBadRequest(RuntimeException e) {
        log.info("Outline request refused: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    @ExceptionHandler(ProposalOutlineLockedException.class)
    public ResponseEntity<String> handleLocked(ProposalOutlineLockedException e) {
        // LOCKED is status 423.
        return ResponseEntity.status(HttpStatus.LOCKED).body(e.getMessage());
    }
}
