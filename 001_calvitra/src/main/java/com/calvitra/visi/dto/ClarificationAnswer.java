package com.calvitra.visi.dto;

/** The user's answer to one clarification question of the block blockId. */
public record ClarificationAnswer(String blockId, String question, String answer) {
}
