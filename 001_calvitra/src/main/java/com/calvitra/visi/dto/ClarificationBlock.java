package com.calvitra.visi.dto;

import java.util.List;

/** The questions sent to the client in one clarification round (visi-chat-clarification-event). */
public record ClarificationBlock(String kind, int version, String blockId, int round, String intro,
                                 List<ClarificationQuestion> questions) {
}
