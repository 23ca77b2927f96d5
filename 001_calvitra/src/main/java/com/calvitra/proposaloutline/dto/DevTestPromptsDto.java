package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Only getters and setters are generated, with no equals or hashCode, so instances compare by
 * identity. The all-args constructor lets the builder coexist with the no-args one.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DevTestPromptsDto {

    /**
     * Classification prompt
     */
    private String classificationPrompt;

    /**
     * Base outline generation prompt
     */
    private String outlineGenerationBasePrompt;

    /**
     * Output format instructions for LLM
     */
    private String outlineGenerationOutputFormat;

    /**
     * Last modified timestamp
     */
    private OffsetDateTime lastModified;
}
