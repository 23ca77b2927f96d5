/*
 * Lombok data holder with a builder, naming a connection's id, its user, its flow and the URL its
 * event stream is read from.
 */
package com.calvitra.sse.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Where a client (re)connects to follow a flow's events. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SseConnectionResponse {
    private String connectionId;
    private String userId;
    private String flowId;
    private String streamUrl;
}
