/*
 * Request body of the prompt-test endpoints; the controller overwrites workspaceId from the
 * caller's context, and the three int sizes default to 0 when omitted.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Data;

/** A prompt test over one opportunity's documents; connectionId names the SSE flow of the streamed variant. */
@Data
public class PromptTestRequestDto {
    private Integer opportunityId;
    private Integer workspaceId;
    private int paragraphBatchSize;
    private int synonymBatchSize;
    private int synonymCount;
    private String extractionPrompt;
    private String synonymPrompt;
    private String connectionId;
}
