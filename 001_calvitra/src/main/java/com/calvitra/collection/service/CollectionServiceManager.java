/*
 * Creates a collection with one document row per requested file, and re-syncs an existing
 * collection against a new file list. Files are keyed by their lower-case hash: duplicates
 * collapse, and the same key is what stored rows are matched on. After a re-sync, every document
 * whose content is stored is checked against the RAG service's index status. A document the
 * service does not report as indexed is sent again through RagFileUploaderService, and every
 * checked document's status is rewritten. Each response carries a fresh value from a process-wide
 * counter.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.CollectionRequest;
import com.calvitra.collection.domain.CollectionResponse;
import com.calvitra.collection.domain.CollectionResponse.CollectionDocument;
import com.calvitra.collection.domain.RagSourceType;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.documentstore.db.tables.records.RagCollectionDocumentRecord;
import com.calvitra.documentstore.db.tables.records.RagCollectionRecord;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;
import com.calvitra.rag.exception.RagApiResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Creates RAG collections and re-indexes them. */
@Service
@RequiredArgsConstructor
public class CollectionServiceManager {

    /**
     * Seeded from the clock when the class loads, and incremented on every response. Values are
     * therefore unique within one process, and a later start normally begins above the values of
     * an earlier one.
     */
    private static final AtomicLong UPLOAD_IDS = new AtomicLong(System.currentTimeMillis());

    private final CollectionRepository collectionRepository;
    private final RagFileUploaderService ragFileUploaderService;
    private final CollectionFreshnessService collectionFreshnessService;

    /** A new collection of the caller with the request's files, each awaiting its upload. */
    @Transactional
    public CollectionResponse initializeCollection(final CollectionRequest request, final RequestContext context) {
        // Rejects a blank name before anything is written.
        if (StringUtils.isBlank(request.getCollectionName())) {
            throw new IllegalArgumentException("A collection needs a name");
        }
        // The collection is created before the files are validated. An invalid file makes files()
        // throw an IllegalArgumentException, a runtime exception, so the transaction rolls back
        // and the new collection is not kept.
        final RagCollectionRecord collection = collectionRepository.createCollection(context.workspaceId(),
                context.workspaceUserId(), request.getCollectionName().trim(), context.username());
        final List<CollectionDocument> documents = new ArrayList<>();
        // Iterates in request order with duplicate hashes already removed. Hashes are stored
        // lower-case so that reinitializeCollection and the chunk upload can match them.
        for (CollectionRequest.CollectionFile file : files(request).values()) {
            documents.add(toResponse(collectionRepository.addDocument(collection.getId(), file.fileName(),
                    file.fileHash().toLowerCase(), RagSourceType.FILE_SYSTEM.name(), context.username())));
        }
        // None of the new documents has content yet, so every document in this response is flagged
        // as awaiting its upload.
        return new CollectionResponse(collection.getId(), collection.getName(), UPLOAD_IDS.incrementAndGet(), documents);
    }

    /**
     * Brings the caller's collection to the request's files (all its files when the request names
     * none): files no longer named are dropped, new ones await their upload, and stored files the
     * RAG service does not hold are sent to it again.
     */
    public CollectionResponse reinitializeCollection(final CollectionRequest request, final RequestContext context)
            throws RagApiGetEndpointException, RagApiGetKeyException, IOException {
        // A missing collection id is treated like a collection the caller does not own.
        final RagCollectionRecord collection = request.getCollectionId() == null ? null
                : collectionRepository.findOwned(request.getCollectionId(), context.workspaceUserId());
        if (collection == null) {
            throw new AccessDeniedException("Collection " + request.getCollectionId() + " is not the user's");
        }
        List<RagCollectionDocumentRecord> current = collectionRepository.findDocuments(List.of(collection.getId()));
        // A null file list keeps the current documents, while an empty list removes every document
        // from the collection.
        if (request.getFiles() != null) {
            final Map<String, CollectionRequest.CollectionFile> wanted = files(request);
            // Stored hashes are lower-case and so are the keys of wanted, which makes this
            // comparison independent of the case the client used.
            collectionRepository.deleteDocuments(current.stream().filter(d -> !wanted.containsKey(d.getHash()))
                    .map(RagCollectionDocumentRecord::getId).toList());
            // Built from the rows read before the deletion. The deleted hashes are not wanted, so
            // including them changes nothing.
            final Set<String> kept = current.stream().map(RagCollectionDocumentRecord::getHash).collect(Collectors.toSet());
            wanted.values().stream().filter(f -> !kept.contains(f.fileHash().toLowerCase()))
                    .forEach(f -> collectionRepository.addDocument(collection.getId(), f.fileName(), f.fileHash().toLowerCase(),
                            RagSourceType.FILE_SYSTEM.name(), context.username()));
            // Re-read so that current holds the new rows and no longer holds the deleted ones.
            current = collectionRepository.findDocuments(List.of(collection.getId()));
        }
        // Only documents with stored content can be sent again. New rows have no content and stay
        // pending.
        final List<RagCollectionDocumentRecord> stored = current.stream().filter(d -> d.getContent() != null).toList();
        if (!stored.isEmpty()) {
            final Map<String, String> status;
            try {
                // One status request covers every distinct hash. An error answer from the RAG
                // service is turned into an IOException that carries its status code.
                status = collectionFreshnessService.fetchIndexStatus(stored.stream().map(RagCollectionDocumentRecord::getHash).distinct().toList());
            } catch (RagApiResponseException e) {
                throw new IOException("RAG service answered " + e.getStatusCode() + ": " + e.getMessage(), e);
            }
            for (RagCollectionDocumentRecord document : stored) {
                // The || short-circuits, so sendToRag runs only for documents the service does not
                // report as indexed. A failed send marks the document FAILED, and the next
                // re-initialization tries it again.
                final boolean indexed = CollectionFreshnessService.INDEXED.equals(status.get(document.getHash()))
                        || ragFileUploaderService.sendToRag(document.getHash(), document.getName(), document.getContent(), context.username());
                collectionRepository.setStatus(document.getId(), indexed ? CollectionRepository.INDEXED : CollectionRepository.FAILED);
            }
            // Re-read so the response shows the statuses just written.
            current = collectionRepository.findDocuments(List.of(collection.getId()));
        }
        return new CollectionResponse(collection.getId(), collection.getName(), UPLOAD_IDS.incrementAndGet(),
                current.stream().map(CollectionServiceManager::toResponse).toList());
    }

    /** The request's files by lower-case hash; a file needs a name and a hash. */
    private static Map<String, CollectionRequest.CollectionFile> files(final CollectionRequest request) {
        // LinkedHashMap keeps the files in request order.
        final Map<String, CollectionRequest.CollectionFile> files = new LinkedHashMap<>();
        if (request.getFiles() == null) {
            return files;
        }
        for (CollectionRequest.CollectionFile file : request.getFiles()) {
            // One invalid entry rejects the whole request.
            if (file == null || StringUtils.isAnyBlank(file.fileName(), file.fileHash())) {
                throw new IllegalArgumentException("Each file needs a fileName and a fileHash");
            }
            // The first file of a hash wins. Example: A.txt with hash AB12 followed by b.txt with
            // hash ab12 leaves the single entry ab12 mapped to A.txt.
            files.putIfAbsent(file.fileHash().toLowerCase(), file);
        }
        return files;
    }

    /**
     * The last flag is true while the document has no stored content, which means its upload is
     * still pending.
     */
    private static CollectionDocument toResponse(final RagCollectionDocumentRecord document) {
        return new CollectionDocument(document.getId(), document.getName(), document.getHash(), document.getStatus(),
                document.getContent() == null);
    }
}
