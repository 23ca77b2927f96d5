package com.calvitra.queue.domain;

/** A file sent to the client when it is queued: its id, content hash, name and folder. */
public record IndexFile(Integer id, String hash, String name, Integer folderId) {
}
