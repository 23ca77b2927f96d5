/*
 * Immutable error body; from takes the enum constant's name as errorCode along with its user
 * message, so LLM_STREAM_ERROR gives errorCode "LLM_STREAM_ERROR".
 */
package com.calvitra.visi.dto;

import com.calvitra.visi.exception.VisiChatErrorCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Body of visi-chat-error-event. */
@Getter
@AllArgsConstructor
public class VisiChatErrorPayload {
    private final String errorCode;
    private final String userMessage;

    public static VisiChatErrorPayload from(final VisiChatErrorCode code) {
        return new VisiChatErrorPayload(code.name(), code.getUserMessage());
    }
}
