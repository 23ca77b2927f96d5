/*
 * Before a chat runs, it keeps the requested collection ids the caller can reach, gathers their
 * documents' hashes and asks the RAG service for each hash's status. Documents not reported
 * INDEXED are re-sent from stored content through RagFileUploaderService, and each result is
 * written back as INDEXED or FAILED. Progress and errors go to the chat's server-sent event stream
 * under emitterKey.
 */
package com.calvitra.collection.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.exception.CollectionRefreshFailedException;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.documentstore.db.tables.records.RagCollectionDocumentRecord;
import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.rag.service.RagApiProviderService;
import com.calvitra.visi.exception.RagRetrievalException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Service;

/**
 * Makes sure the RAG service holds every file of the collections a chat runs on: files it does not
 * report INDEXED are sent again from their stored content.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CollectionFreshnessService {

    static final String INDEXED = "INDEXED";

    private final CollectionRepository collectionRepository;
    private final RagFileUploaderService ragFileUploaderService;
    private final RagApiProviderService ragApiProviderService;
    private final ServerSentEventsService serverSentEventsService;
    private final ObjectMapper objectMapper;

    /**
     * The hashes of the files of the collections the context's user can use (others are left
     * out), after re-sending those the RAG service lacks. When a file cannot be indexed, the chat
     * stream gets an error event naming the files and is completed, and
     * CollectionRefreshFailedException is thrown.
     */
    public List<String> refreshAndResolveHashes(final List<Integer> collectionIds, final RequestContext context,
                                                final String emitterKey) throws CollectionRefreshFailedException {
        // distinct drops repeated ids before the access check, which costs one query per id;
        // unknown or unreachable ids are dropped without error.
        final List<Integer> accessible = collectionIds.stream().distinct()
                .filter(id -> collectionRepository.findAccessible(id, context.workspaceUserId(), context.workspaceId()) != null)
                .toList();
        if (accessible.isEmpty()) {
            return List.of();
        }
        final List<RagCollectionDocumentRecord> documents = collectionRepository.findDocuments(accessible);
        // LinkedHashSet keeps first-seen order and drops hashes shared by several documents, so
        // the status request names each once; e.g. documents with hashes a, b, a give [a, b].
        final Set<String> hashes = new LinkedHashSet<>();
        documents.forEach(d -> hashes.add(d.getHash()));
        if (hashes.isEmpty()) {
            return List.of();
        }
        final Map<String, String> status;
        try {
            status = fetchIndexStatus(new ArrayList<>(hashes));
        } catch (RagApiResponseException | IOException | RagApiGetEndpointException | RagApiGetKeyException e) {
            throw new RagRetrievalException("Cannot read the index status of the collections", e);
        }
        final List<RagCollectionDocumentRecord> stale = documents.stream()
                .filter(d -> !INDEXED.equals(status.get(d.getHash()))).toList();
        final List<String> failed = new ArrayList<>();
        if (!stale.isEmpty()) {
            serverSentEventsService.notify(emitterKey, "visi-chat-progress-event", "Indexing " + stale.size() + " file(s)...");
        }
        final Set<String> sent = new LinkedHashSet<>();
        for (RagCollectionDocumentRecord document : stale) {
            // A hash already sent for an earlier document counts as indexed with no second upload,
            // and a document without stored content fails with no call, since && short-circuits;
            // e.g. two stale rows with hash h: the first uploads, the second is marked INDEXED
            // from sent.
            final boolean indexed = sent.contains(document.getHash()) || document.getContent() != null
                    && ragFileUploaderService.sendToRag(document.getHash(), document.getName(), document.getContent(), context.username());
            collectionRepository.setStatus(document.getId(), indexed ? CollectionRepository.INDEXED : CollectionRepository.FAILED);
            if (indexed) {
                sent.add(document.getHash());
            } else {
                failed.add(document.getName());
            }
        }
        // One failed file fails the whole request: the error event lists every failed name, the
        // stream is completed, and only then is the exception thrown.
        if (!failed.isEmpty()) {
            final Map<String, Object> error = new LinkedHashMap<>();
            error.put("errorCode", "COLLECTION_REFRESH_FAILED");
            error.put("userMessage", "These files of your collections could not be indexed: " + String.join(", ", failed));
            error.put("failedFiles", failed);
            serverSentEventsService.notify(emitterKey, "visi-chat-error-event", error);
            serverSentEventsService.complete(emitterKey, "");
            throw new CollectionRefreshFailedException(failed);
        }
        // Returns every hash of the reachable collections, already indexed or just sent, in
        // first-seen order.
        return new ArrayList<>(hashes);
    }

    /** The RAG service's status of each hash (INDEXED, PROCESSING or NOT_FOUND). */
    public Map<String, String> fetchIndexStatus(final List<String> hashes)
            throws RagApiResponseException, IOException, RagApiGetEndpointException, RagApiGetKeyException {
        try (CloseableHttpClient client = ragApiProviderService.createHttpClient()) {
            // The handler reads status and body inside execute, before the response is released,
            // and hands them back as two strings; a response without an entity yields an empty
            // body.
            final String[] answer = client.execute(ragApiProviderService.createRagStatusListPost(hashes), response -> new String[] {
                    String.valueOf(response.getStatusLine().getStatusCode()),
                    response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)});
            final int code = Integer.parseInt(answer[0]);
            if (code < 200 || code >= 300) {
                throw new RagApiResponseException(code, answer[1]);
            }
            // The body must be a JSON object from hash to status text; any other shape makes
            // Jackson throw, which surfaces as IOException.
            return objectMapper.readValue(answer[1], new TypeReference<Map<String, String>>() { });
        }
    }
}
