/*
 * Immutable builder-made value holding the message fields that later parsing reads, with its
 * receipt time as an OffsetDateTime.
 */
package com.calvitra.ebuy.domain;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Getter;

/** An eBuy notification e-mail as received: who sent it, to which workspace address, and its HTML. */
@Getter
@Builder
public class EbuyRawEmail {
    private final String sender;
    private final String recipient;
    private final String subject;
    private final String bodyHtml;
    private final OffsetDateTime receivedAt;
}
