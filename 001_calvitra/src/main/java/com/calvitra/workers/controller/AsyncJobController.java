/*
 * Answers GET /jobs/{jobId} by looking the job up in the AsyncJobStore under the current context's
 * username. It turns a null result into a 404 and returns the job itself as the JSON body.
 */
package com.calvitra.workers.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The signed-in user's async job (the jobId a job-starting request answered with): its status,
 * message and meta info, such as the /report link or reportId of its result. Another user's job
 * is not found.
 */
@RestController
@RequiredArgsConstructor
public class AsyncJobController {

    private final AsyncJobStore asyncJobStore;
    private final ContextManagerService contextManagerService;

    @GetMapping("/jobs/{jobId}")
    public ResponseEntity<AsyncJob> getJob(@PathVariable("jobId") long jobId) {
        // The username comes from the request's context, so the owner check happens inside the
        // store rather than here.
        AsyncJob job = asyncJobStore.getJob(jobId, contextManagerService.getContext().getUsername());
        if (job == null) {
            // Because the store also returns null for a job of another user, such an id gets the
            // same 404 as an unknown one.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No job " + jobId);
        }
        return ResponseEntity.ok(job);
    }
}
