/*
 * Exposes prompt experimentation as thin wrappers around PromptExperimentationService, each gated
 * by the feature flag. Both run endpoints replace any workspaceId in the request body with the one
 * from the caller's context before the service sees it. The CSV endpoint only renders a result the
 * client already holds and runs no test. The stream endpoint hands the request to the service and
 * answers 202 with the connection id echoed back, leaving results to arrive over SSE.
 */
package com.calvitra.technicalalignment.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.technicalalignment.dto.PromptTestRequestDto;
import com.calvitra.technicalalignment.dto.PromptTestResultDto;
import com.calvitra.technicalalignment.service.PromptExperimentationService;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tries term-extraction and synonym prompts over an opportunity's documents in the caller's
 * workspace. Every endpoint calls requireEnabled() first, so the PROMPT_EXPERIMENTATION flag gates
 * the whole API (403 while it is off), as on ProposalOutlineDevTestController.
 *
 * API Endpoints:
 * - GET /api/technical-alignment/prompt-test/prompts/current - The extraction and synonym prompts in use
 * - POST /api/technical-alignment/prompt-test - Run a test and answer its result
 * - POST /api/technical-alignment/prompt-test/csv - A test result (as answered) as a CSV attachment
 * - POST /api/technical-alignment/prompt-test/stream - Run a test whose events go to the SSE flow
 *   named by connectionId, which the client subscribed to first with
 *   GET /api/proposal-outlines/dev-test/stream/connect?flowId={connectionId} (202)
 */
@Slf4j
@RestController
@RequestMapping("/api/technical-alignment/prompt-test")
@RequiredArgsConstructor
public class PromptExperimentationController {

    private final PromptExperimentationService promptExperimentationService;
    private final FeatureFlagService featureFlagService;

    /**
     * Every handler calls this as its first statement, so when the flag is off nothing else runs,
     * not even the context lookup.
     */
    private void requireEnabled() {
        featureFlagService.requireEnabled(FeatureFlag.PROMPT_EXPERIMENTATION);
    }

    @GetMapping(value = "/prompts/current", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, String>> getCurrentPrompts() {
        requireEnabled();
        return ResponseEntity.ok(promptExperimentationService.getCurrentPrompts());
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<PromptTestResultDto> testPrompts(@RequestBody PromptTestRequestDto request) {
        requireEnabled();
        // Overwrites whatever workspaceId the body carried with the one in ContextManager's
        // context.
        request.setWorkspaceId(ContextManager.getContext().getWorkspaceId());
        // Logged before the call, so a failing test still leaves the opportunity and workspace in
        // the log.
        log.info("Prompt test for opportunity {} in workspace {}", request.getOpportunityId(), request.getWorkspaceId());
        return ResponseEntity.ok(promptExperimentationService.testPrompts(request));
    }

    @PostMapping(value = "/csv", produces = "text/csv")
    public ResponseEntity<String> exportCsv(@RequestBody PromptTestResultDto results) {
        requireEnabled();
        // The file name comes from the result's opportunityId: 42 gives prompt-test-42.csv, and a
        // null id gives prompt-test-null.csv.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"prompt-test-" + results.getOpportunityId() + ".csv\"")
                .body(promptExperimentationService.convertResultsToCsv(results));
    }

    /** The service runs @Async, so this answers at once; the events reach only clients already subscribed. */
    @PostMapping(value = "/stream", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> testPromptsWithStreaming(@RequestBody PromptTestRequestDto request) {
        requireEnabled();
        // As in testPrompts, the body's workspaceId is replaced by the context's.
        request.setWorkspaceId(ContextManager.getContext().getWorkspaceId());
        log.info("Streamed prompt test for opportunity {} to connection {}", request.getOpportunityId(), request.getConnectionId());
        promptExperimentationService.testPromptsWithStreaming(request);
        // Map.of rejects null values, so a missing connectionId is echoed as an empty string.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of("message", "Prompt test started",
                "connectionId", Objects.toString(request.getConnectionId(), "")));
    }
}
