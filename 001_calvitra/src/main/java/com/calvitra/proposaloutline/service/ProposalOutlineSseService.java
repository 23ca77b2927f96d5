package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.sse.service.EnhancedSseService;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service for broadcasting SSE events during proposal outline processing.
 *
 * Broadcasts events to flow-specific SSE channels using the flow id
 * as the channel identifier.
 *
 * Uses EnhancedSseService for flow-based channels, message clearing and cleanup scheduling.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalOutlineSseService {

    /** Pattern for extracting batch progress from classification messages. */
    private static final Pattern BATCH_PROGRESS_PATTERN = Pattern.compile("batch (\\d+) of (\\d+)");

    private final EnhancedSseService enhancedSseService;

    /**
     * Broadcasts a SSE event to the flow channel.
     *
     * Uses the flow id as the SSE channel identifier via EnhancedSseService.
     * Failures are logged and not rethrown.
     *
     * @param flowId Flow identifier used as the SSE channel
     * @param eventType Type of outline event
     * @param message Human-readable progress message
     */
    public void broadcastToFlow(String flowId, ProposalOutlineEventType eventType, String message) {
        // Every failure, including a batch number too long for an int, is logged and swallowed.
        // The event is dropped and the caller's processing continues.
        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("eventType", eventType.name());
            eventData.put("message", message);
            // ISO-8601 text with a UTC offset, independent of the server's zone.
            eventData.put("timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString());

            // Add progress percentage if relevant
            var progress = calculateProgress(eventType);
            // FAILED maps to null, so its event carries no "progress" key at all.
            if (progress != null) {
                eventData.put("progress", progress);
            }

            // Parse and add batch progress for classification events
            if (eventType == ProposalOutlineEventType.STREAMING_AND_CLASSIFYING) {
                Matcher matcher = BATCH_PROGRESS_PATTERN.matcher(message);
                // find() takes the first match anywhere in the message and is case-sensitive.
                // "Classifying batch 3 of 12" adds batchCurrent 3 and batchTotal 12, and a message
                // without the phrase adds neither.
                if (matcher.find()) {
                    eventData.put("batchCurrent", Integer.parseInt(matcher.group(1)));
                    eventData.put("batchTotal", Integer.parseInt(matcher.group(2)));
                }
            }

            // The SSE event name is the lower-cased enum name, so COMPLETED is sent as
            // "completed".
            enhancedSseService.broadcastToFlow(flowId, eventType.name().toLowerCase(), eventData);

        } catch (Exception e) {
            log.error("Failed to broadcast SSE event: flowId={}, type={}, error={}", flowId, eventType, e.getMessage(), e);
        }
    }

    /**
     * Schedules cleanup of SSE messages after flow completes.
     *
     * Delegates to EnhancedSseService cleanup scheduling.
     *
     * @param flowId Flow identifier used as the SSE channel
     */
    public void scheduleFlowCleanup(String flowId) {
        log.debug("Scheduling SSE cleanup for flow: flowId={}", flowId);

        // Delegate to EnhancedSseService
        enhancedSseService.scheduleFlowCleanup(flowId);
    }

    /**
     * Clears cached messages for a flow immediately.
     *
     * Delegates to EnhancedSseService.
     *
     * @param flowId Flow identifier used as the SSE channel
     */
    public void clearFlowMessages(String flowId) {
        // Unlike scheduleFlowCleanup, this removes cached messages at once.
        log.debug("Clearing all SSE messages for flow: flowId={}", flowId);
        enhancedSseService.clearFlowMessages(flowId);
    }

    /**
     * Calculates progress percentage based on event type.
     * Returns null for failed events to signal error state instead of misleading 0% progress.
     */
    private Integer calculateProgress(ProposalOutlineEventType eventType) {
        // A switch expression must cover every constant, so a new event type fails to compile
        // until it gets a case here. Values rise in the listed order.
        return switch (eventType) {
            case STARTED -> 0;
            case STREAMING_AND_CLASSIFYING -> 25;
            case GENERATING_OUTLINE -> 50;
            case PARSING_RESPONSE -> 75;
            case SAVING_RESULTS -> 90;
            case COMPLETED -> 100;
            case FAILED -> null; // Null signals error state
        };
    }
}
