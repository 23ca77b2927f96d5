/*
 * Keeps in memory which queue row each pending local upload belongs to. createFileUploadCollection
 * registers entries per user and file hash, and takePendingUpload removes one when its content
 * arrives. Entries live only in this service instance.
 */
package com.calvitra.queue.service;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.FileUploadDTO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * The local files of queued requests whose content the client still has to send, per user and
 * content hash, each with the queue row it belongs to.
 */
@Service
public class FileUploaderService {

    /**
     * Outer key is the username, inner key the file hash as the request gave it. Both maps are
     * concurrent, so registering and taking may run on different threads.
     */
    private final Map<String, Map<String, DocumentQueue>> pending = new ConcurrentHashMap<>();

    public void createFileUploadCollection(final List<FileUploadDTO> localFiles, final String username, final List<DocumentQueue> savedDocs) {
        final Map<String, DocumentQueue> uploads = pending.computeIfAbsent(username, u -> new ConcurrentHashMap<>());
        for (FileUploadDTO file : localFiles) {
            // The first saved row with the same trimmed hash is used; a later file with the same
            // hash for the same user replaces the earlier entry.
            savedDocs.stream().filter(d -> d.getHash().trim().equals(file.getHash())).findFirst()
                    .ifPresent(d -> uploads.put(file.getHash(), d));
        }
    }

    /** The queue row awaiting this content from the user, removed from the pending uploads; null when none. */
    public DocumentQueue takePendingUpload(final String username, final String hash) {
        final Map<String, DocumentQueue> uploads = pending.get(username);
        return uploads == null ? null : uploads.remove(hash);
    }
}
