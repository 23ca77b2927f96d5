/*
 * Mirrors the fetcher's JSON for a notice's attachments. Unknown fields are ignored at both
 * levels, and sizeBytes is a Long so it can be absent.
 */
package com.calvitra.opportunitiesfetcher.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The attachments the fetcher holds for one notice. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AttachmentsResponse(String noticeId, List<Attachment> attachments) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Attachment(String attachmentId, String name, String contentType, Long sizeBytes) {}
}
