package com.calvitra.visi.dto;

/** The planner's strategy for answering a chat prompt; blank when it has none. */
public record VisiChatPlan(String strategy) {
}
