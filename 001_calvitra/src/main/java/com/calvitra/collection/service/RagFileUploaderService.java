/*
 * Reassembles chunked uploads into collection documents and sends finished files to the RAG
 * service. For every chunk, saveChunk checks that the caller owns the collection and that the
 * document and hash match. It then buffers the chunk in memory, joins all buffered chunks and
 * hashes the result. When the hash equals the file's hash, the content is stored, sent through
 * sendToRag and the document's status is set. reinitializeCollection also uses sendToRag to resend
 * stored files.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.documentstore.db.tables.records.RagCollectionDocumentRecord;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.rag.service.RagApiProviderService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Collects the chunks of a file uploaded to a RAG collection. A file is complete when its chunks,
 * in chunk-index order, hash (SHA-256) to the file's hash: its content is then stored with the
 * collection document and sent to the RAG service, and the document's status becomes INDEXED (or
 * FAILED when the service does not take it).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RagFileUploaderService {

    private final CollectionRepository collectionRepository;
    private final RagApiProviderService ragApiProviderService;

    /** Chunks received so far, per upload, document and user. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public void saveChunk(final SaveChunkParameters parameters) {
        // Ownership is checked before the document lookup, so a caller who does not own the
        // collection learns nothing about its documents.
        if (collectionRepository.findOwned(parameters.getCollectionId(), parameters.getWorkspaceUserId()) == null) {
            throw new AccessDeniedException("Collection " + parameters.getCollectionId() + " is not the user's");
        }
        final RagCollectionDocumentRecord document = collectionRepository.findDocument(parameters.getRagDocumentId());
        // The document must belong to this collection and carry the announced hash, compared
        // regardless of case.
        if (document == null || document.getCollectionId() != parameters.getCollectionId()
                || !document.getHash().equalsIgnoreCase(parameters.getFileHash())) {
            throw new IllegalArgumentException("Document " + parameters.getRagDocumentId() + " with hash "
                    + parameters.getFileHash() + " is not in collection " + parameters.getCollectionId());
        }
        // The key includes the user, the upload id and the document, so two uploads of the same
        // document never mix their chunks.
        final String key = parameters.getUsername() + "/" + parameters.getFileUploadId() + "/" + parameters.getRagDocumentId();
        final byte[] content;
        // TreeMap is not thread-safe, and chunks of one file can arrive concurrently. Joining,
        // hashing and removing under one lock means only one thread sees the completed file. The
        // lock is on the whole map, so all uploads wait during each hash.
        synchronized (uploads) {
            final TreeMap<Integer, byte[]> chunks = uploads.computeIfAbsent(key, k -> new TreeMap<>());
            // Chunks are ordered by index whatever the arrival order, and a resent index replaces
            // the earlier bytes. Example: chunk 1 arriving before chunk 0 still joins as 0 then 1.
            chunks.put(parameters.getChunkIndex(), parameters.getChunk().getContent());
            // Every chunk rejoins and rehashes everything buffered so far. Ten chunks of 1 MB mean
            // 1 + 2 + … + 10 = 55 MB hashed in total.
            content = join(chunks);
            // An incomplete file keeps its buffer. A file whose chunks never hash to the file's
            // hash stays in the map.
            if (!sha256(content).equalsIgnoreCase(parameters.getFileHash())) {
                return;
            }
            uploads.remove(key);
        }
        // The content is saved before it is sent, so a RAG failure leaves a FAILED document that
        // reinitializeCollection can send again.
        collectionRepository.saveContent(document.getId(), content);
        final boolean indexed = sendToRag(document.getHash(), parameters.getFileName(), content, parameters.getUsername());
        collectionRepository.setStatus(document.getId(), indexed ? CollectionRepository.INDEXED : CollectionRepository.FAILED);
        log.info("File {} of collection {} uploaded ({} bytes), {}", parameters.getFileName(), parameters.getCollectionName(),
                content.length, indexed ? "indexed" : "not indexed");
    }

    /** Sends the file to the RAG service's index under its hash; false when the service does not take it. */
    public boolean sendToRag(final String hash, final String fileName, final byte[] content, final String uploadedBy) {
        File file = null;
        try {
            // Written to a temporary file because the multipart request is built from a File.
            file = File.createTempFile("rag-upload-", ".bin");
            Files.write(file.toPath(), content);
            final ResponseEntity<Boolean> response = ragApiProviderService.doPost(ragApiProviderService.getApiEndpoint() + "/index",
                    ragApiProviderService.createMultipartRequest(fileName, file,
                            ragApiProviderService.createMetadataJson(hash, uploadedBy)));
            // Only a body of TRUE counts as indexed. A false or missing body gives false.
            return Boolean.TRUE.equals(response.getBody());
        } catch (Exception e) {
            log.warn("RAG service did not index {}: {}", fileName, e.getMessage());
            return false;
        } finally {
            // If the temporary file cannot be deleted now, it is deleted when the JVM exits.
            if (file != null && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    private static byte[] join(final TreeMap<Integer, byte[]> chunks) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The values come in ascending chunk-index order.
        chunks.values().forEach(out::writeBytes);
        return out.toByteArray();
    }

    /**
     * Returns lower-case hex. Callers compare it ignoring case, so clients may send the hash in
     * either case.
     */
    static String sha256(final byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }
}
