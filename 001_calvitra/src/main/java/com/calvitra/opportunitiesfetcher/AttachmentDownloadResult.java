/*
 * Three outcomes of an attachment download, held as a sealed set so a switch over them can be
 * exhaustive. NotFound carries only a reason: it has no retry delay and no attachment metadata.
 */
package com.calvitra.opportunitiesfetcher;

/** Outcome of streaming a notice's attachment to a file. */
public sealed interface AttachmentDownloadResult {

    /** The attachment is on disk; sizeBytes is null when the fetcher sent no length. */
    record Ready(String attachmentId, String name, String completedAt, Long sizeBytes, String contentType)
            implements AttachmentDownloadResult {}

    /** The fetcher is still fetching the attachment: try again after retryAfterSeconds. */
    record NotReady(int retryAfterSeconds, String reason) implements AttachmentDownloadResult {}

    record NotFound(String reason) implements AttachmentDownloadResult {}
}
