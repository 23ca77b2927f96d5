package com.calvitra.llmhealth;

import java.time.Instant;

/** Outcome of one LLM availability check; provider is null when none is configured. */
public record LlmHealthStatus(boolean available, String provider, Instant checkedAt, String message) {
}
