/*
 * Lombok data holder for one kept event. Its id is the number a client sends back as Last-Event-ID
 * when it reconnects.
 */
package com.calvitra.sse.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An event sent on a flow, kept so a client that reconnects can be sent what it missed. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SseMessageHistoryDto {
    private long id;
    private String flowId;
    private String event;
    private Object data;
    private OffsetDateTime timestamp;
}
