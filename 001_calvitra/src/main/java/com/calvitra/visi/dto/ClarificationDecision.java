/*
 * Holds the clarifier's verdict; asking needs both shouldAsk TRUE and a non-null block, so a null
 * flag or block means proceed.
 */
package com.calvitra.visi.dto;

/** The clarifier's verdict: ask the user the block's questions, or proceed. */
public record ClarificationDecision(Boolean shouldAsk, ClarificationBlock block, String reason) {

    public static ClarificationDecision proceed(final String reason) {
        return new ClarificationDecision(Boolean.FALSE, null, reason);
    }

    public boolean shouldAskTheUser() {
        return Boolean.TRUE.equals(shouldAsk) && block != null;
    }
}
