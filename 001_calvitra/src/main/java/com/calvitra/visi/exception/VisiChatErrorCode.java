/*
 * Each constant carries its user message, read through the Lombok getter getUserMessage. The
 * constant's name itself is the errorCode sent, so renaming a constant changes what clients
 * receive.
 */
package com.calvitra.visi.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The error codes of visi-chat-error-event, each with the message shown to the user. */
@Getter
@RequiredArgsConstructor
public enum VisiChatErrorCode {
    INTERNAL("Something went wrong while answering. Please try again."),
    RAG_UPSTREAM_AUTH("The document search service refused our credentials. Please contact your administrator."),
    RAG_UPSTREAM_UNAVAILABLE("The document search service is unavailable. Please try again later."),
    LLM_STREAM_ERROR("The AI service stopped while answering. Please try again.");

    private final String userMessage;
}
