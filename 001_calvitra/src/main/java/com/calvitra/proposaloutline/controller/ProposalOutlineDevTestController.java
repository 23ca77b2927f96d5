/*
 * Exposes REST endpoints for experimenting with outline-generation prompts. They read the default
 * and current prompt sets, replace or reset them, start a single or a comparison generation run,
 * delete a proposal's outline, and open or locate a server-sent-event stream. Every endpoint first
 * checks the PROMPT_EXPERIMENTATION feature flag through requireEnabled. The generation endpoints
 * call the service and then answer 202 Accepted with a flow id built from the proposal id; clients
 * pass that same id to the stream connect endpoint, and the reconnect endpoint returns its URL.
 * Workspace id and username come from the per-request context held by ContextManager.
 */
package com.calvitra.proposaloutline.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.proposaloutline.dto.DevTestComparisonRequestDto;
import com.calvitra.proposaloutline.dto.DevTestGenerateRequestDto;
import com.calvitra.proposaloutline.dto.DevTestPromptsDto;
import com.calvitra.proposaloutline.service.ProposalOutlineDevTestService;
import com.calvitra.sse.dto.SseConnectionResponse;
import com.calvitra.sse.service.EnhancedSseService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.io.IOException;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@RestController
@RequestMapping("/api/proposal-outlines/dev-test")
@RequiredArgsConstructor
public class ProposalOutlineDevTestController {

  private final ProposalOutlineDevTestService devTestService;
  private final EnhancedSseService enhancedSseService;
  private final FeatureFlagService featureFlagService;

  /**
   * Called as the first statement of every endpoint, so no service call, context read or stream
   * setup happens while the flag is off; what a disabled flag produces is decided by
   * FeatureFlagService.
   */
  private void requireEnabled() {
    featureFlagService.requireEnabled(FeatureFlag.PROMPT_EXPERIMENTATION);
  }

  /**
   * The flow id depends only on the proposal id, so the generate, comparison and reconnect
   * endpoints all arrive at the same id for one proposal without storing it anywhere. For example,
   * proposal 42 gives dev-test-outline-42. Two runs for the same proposal therefore share one flow
   * id.
   */
  private String getFlowId(Integer proposalId) {
    return "dev-test-outline-" + proposalId;
  }

  @GetMapping(value = "/prompts/default", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<DevTestPromptsDto> getDefaultPrompts() {
    requireEnabled();
    log.debug("Fetching default prompts");
    return ResponseEntity.ok(devTestService.getDefaultPrompts());
  }

  @GetMapping(value = "/prompts/current", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<DevTestPromptsDto> getCurrentPrompts() {
    requireEnabled();
    log.debug("Fetching current prompts");
    return ResponseEntity.ok(devTestService.getCurrentPrompts());
  }

  @PutMapping(value = "/prompts", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<DevTestPromptsDto> updatePrompts(@Valid @RequestBody DevTestPromptsDto prompts) {
    requireEnabled();
    log.info("Updating dev test prompts");
    return ResponseEntity.ok(devTestService.updatePrompts(prompts));
  }

  @PostMapping(value = "/prompts/reset", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<DevTestPromptsDto> resetPrompts() {
    requireEnabled();
    log.info("Resetting dev test prompts to defaults");
    return ResponseEntity.ok(devTestService.resetPromptsToDefault());
  }

  @PostMapping(value = "/generate", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> generateOutline(@Valid @RequestBody DevTestGenerateRequestDto request) {
    requireEnabled();
    Integer workspaceId = getWorkspaceIdFromContext();
    String flowId = getFlowId(request.getProposalId());
    log.info("Starting dev test generation for proposalId={}, workspaceId={}, flowId={}",
        request.getProposalId(), workspaceId, flowId);

    // The flowId in the response below is computed locally from the proposal id and is not taken
    // from anything this call returns.
    devTestService.generateWithDevPrompts(request, workspaceId);

    // Map.of throws NullPointerException on a null value, so this response depends on the request
    // carrying a non-null proposal id.
    return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of(
        "message", "Generation started",
        "proposalId", request.getProposalId(),
        "flowId", flowId
    ));
  }

  @PostMapping(value = "/generate-comparison", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> generateComparison(@Valid @RequestBody DevTestComparisonRequestDto request) {
    requireEnabled();
    Integer workspaceId = getWorkspaceIdFromContext();
    String flowId = getFlowId(request.getProposalId());
    log.info("Starting dev test comparison for proposalId={}, workspaceId={}, flowId={}",
        request.getProposalId(), workspaceId, flowId);

    devTestService.generateComparison(request, workspaceId);

    return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of(
        "message", "Comparison started",
        "proposalId", request.getProposalId(),
        "flowId", flowId
    ));
  }

  @DeleteMapping("/proposals/{proposalId}/outline")
  public ResponseEntity<Void> deleteOutline(@PathVariable @Positive Integer proposalId) {
    requireEnabled();
    Integer workspaceId = getWorkspaceIdFromContext();
    log.info("Deleting outline for proposalId={}, workspaceId={}", proposalId, workspaceId);
    devTestService.deleteExistingOutline(proposalId, workspaceId);
    // Answers 204 with no body once the service call returns without throwing.
    return ResponseEntity.noContent().build();
  }

  @GetMapping(value = "/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
  public SseEmitter createSseConnection(
      @RequestParam(required = false) String flowId,
      HttpServletResponse response) {
    requireEnabled();
    // Content type and UTF-8 encoding are set on the raw servlet response before the emitter is
    // handed back to Spring.
    response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
    response.setCharacterEncoding("UTF-8");

    Integer workspaceId = getWorkspaceIdFromContext();
    Context context = ContextManager.getContext();
    String username = context.getUsername();

    log.info("Starting dev test SSE stream for userId: {}, workspace: {}, flowId: {}",
        username, workspaceId, flowId);

    try {
      // A missing flowId query parameter is passed on as an empty string rather than null.
      return enhancedSseService.createConnection(username, flowId != null ? flowId : "");
    } catch (IOException e) {
      SseEmitter errorEmitter = new SseEmitter();
      errorEmitter.completeWithError(new IOException("Unable to establish connection. Please try again."));
      return errorEmitter;
    } catch (Exception e) {
      log.error("Unexpected error establishing dev test SSE connection", e);
      SseEmitter errorEmitter = new SseEmitter();
      errorEmitter.completeWithError(new IOException("Connection failed. Please try again."));
      return errorEmitter;
    }
  }

  @GetMapping("/proposals/{proposalId}/stream/reconnect")
  public ResponseEntity<SseConnectionResponse> reconnectToProposal(
      @PathVariable @NotNull @Positive Integer proposalId) {
    requireEnabled();
    // Opens no stream. It only tells the client which flow id and URL to connect to, which is why
    // connectionId stays null.
    try {
      Context context = ContextManager.getContext();
      String username = context.getUsername();
      String flowId = getFlowId(proposalId);

      log.info("Reconnecting to dev test stream: proposalId={}, flowId={}", proposalId, flowId);

      return ResponseEntity.ok(SseConnectionResponse.builder()
          .connectionId(null)
          .userId(username)
          .flowId(flowId)
          .streamUrl("/api/proposal-outlines/dev-test/stream/connect?flowId=" + flowId)
          .build());

    } catch (Exception e) {
      // Any exception raised while reading the context or building the response ends in an empty
      // 500 response.
      log.error("Error reconnecting to dev test stream for proposal {}: {}", proposalId, e.getMessage(), e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
  }

  private Integer getWorkspaceIdFromContext() {
    return ContextManager.getContext().getWorkspaceId();
  }
}
