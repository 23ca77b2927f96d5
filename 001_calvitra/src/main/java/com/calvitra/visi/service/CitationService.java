/*
 * Resolves the source ids cited in a chat answer to RAG chunks and pushes them to the client as
 * server-sent events under one event name. Each id is a 1-based position in the chunk list; valid
 * ids are renumbered 1, 2, 3… in the order given. Up to ten cited chunks go out as one payload;
 * more are split into batches of five with a short sleep between sends, and only the final batch
 * carries done.
 */
package com.calvitra.visi.service;

import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CitationService {

    public static final String CHAT_CITATIONS_EVENT = "visi-chat-citations-event";

    /**
     * Strictly greater than: exactly 10 chunks still go out in one payload, 11 are batched.
     */
    private static final int LARGE_CITATION_THRESHOLD = 10;
    private static final int BATCH_DELAY_MS = 50;
    private static final int BATCH_SIZE = 5;

    private final ServerSentEventsService serverSentEventsService;

    public void sendCitations(String emitterKey, List<Integer> citedSourceIds, List<RagDocumentChunk> documentChunks) {
        // No ids or no resolvable chunks means no event is sent at all.
        if (citedSourceIds == null || citedSourceIds.isEmpty()) {
            return;
        }

        List<CitedChunk> citedChunks = resolveCitedChunks(citedSourceIds, documentChunks);
        if (citedChunks.isEmpty()) {
            return;
        }

        if (shouldSendInBatches(citedChunks)) {
            sendCitationsInBatches(emitterKey, citedChunks);
        } else {
            JSONObject payload = createCitationPayload(citedChunks);
            sendPayload(emitterKey, payload);
        }
    }

    private List<CitedChunk> resolveCitedChunks(List<Integer> citedSourceIds, List<RagDocumentChunk> documentChunks) {
        if (documentChunks == null || documentChunks.isEmpty()) {
            return List.of();
        }

        List<CitedChunk> result = new ArrayList<>();
        // With 5 chunks and ids [3, 0, 7, 3]: the first 3 becomes citation 1 (chunk index 2), 0
        // and 7 are skipped, and the second 3 becomes citation 2, so repeats are kept.
        int sequentialNumber = 1;

        // Source ids are 1-based positions in documentChunks; out-of-range ids are skipped
        for (Integer sourceId : citedSourceIds) {
            if (sourceId >= 1 && sourceId <= documentChunks.size()) {
                result.add(new CitedChunk(sequentialNumber++, documentChunks.get(sourceId - 1)));
            }
        }

        return result;
    }

    private boolean shouldSendInBatches(List<CitedChunk> citedChunks) {
        return citedChunks.size() > LARGE_CITATION_THRESHOLD;
    }

    private JSONObject createCitationPayload(List<CitedChunk> citedChunks) {
        JSONObject payload = new JSONObject();
        payload.put("citations", buildCitationNumbers(citedChunks));
        payload.put("citationChunks", buildCitationChunks(citedChunks));
        payload.put("done", true);
        return payload;
    }

    private JSONObject createBatchPayload(CitationBatch batch) {
        JSONObject payload = new JSONObject();
        payload.put("citationsBatch", buildCitationNumbers(batch.chunks()));
        payload.put("citationChunksBatch", buildCitationChunks(batch.chunks()));
        payload.put("batchIndex", batch.index());
        payload.put("isLastBatch", batch.isLast());
        if (batch.isLast()) {
            payload.put("done", true);
        }
        return payload;
    }

    private void sendPayload(String emitterKey, JSONObject payload) {
        serverSentEventsService.notify(emitterKey, CHAT_CITATIONS_EVENT, payload.toString());
    }

    private JSONArray buildCitationNumbers(List<CitedChunk> citedChunks) {
        JSONArray citationNumbers = new JSONArray();
        for (CitedChunk cited : citedChunks) {
            citationNumbers.put(cited.citationNumber());
        }
        return citationNumbers;
    }

    private void sendCitationsInBatches(String emitterKey, List<CitedChunk> citedChunks) {
        int total = citedChunks.size();
        int batchIndex = 0;

        // With 12 chunks this sends [0,5), [5,10), [10,12) as batch indexes 0, 1 and 2, and only
        // the third has isLastBatch and done set.
        for (int startIndex = 0; startIndex < total; startIndex += BATCH_SIZE) {
            int endIndex = Math.min(startIndex + BATCH_SIZE, total);
            // subList is a view of citedChunks; it is turned into JSON before the next iteration.
            List<CitedChunk> batchChunks = citedChunks.subList(startIndex, endIndex);
            boolean isLastBatch = endIndex >= total;

            CitationBatch batch = new CitationBatch(batchChunks, batchIndex, isLastBatch);
            JSONObject payload = createBatchPayload(batch);

            sendPayload(emitterKey, payload);
            batchIndex++;

            // No sleep after the last batch. If interrupted, the remaining batches are dropped, so
            // the client never receives isLastBatch or done.
            if (!isLastBatch && !waitBetweenBatches()) {
                return;
            }
        }
    }

    private boolean waitBetweenBatches() {
        try {
            Thread.sleep(BATCH_DELAY_MS);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private JSONArray buildCitationChunks(List<CitedChunk> citedChunks) {
        JSONArray result = new JSONArray();
        if (citedChunks == null) return result;

        for (CitedChunk cited : citedChunks) {
            // The entry carries the sequential citation number, not the original source id.
            JSONObject entry = buildChunkEntry(cited.citationNumber(), cited.chunk());
            result.put(entry);
        }

        return result;
    }

    private JSONObject buildChunkEntry(int citationNumber, RagDocumentChunk chunk) {
        JSONObject chunkObj = new JSONObject();
        // Text and metadata keys are left out when null rather than sent as JSON null.
        if (chunk.getText() != null) {
            chunkObj.put("text", chunk.getText());
        }
        if (chunk.getMetadata() != null) {
            chunkObj.put("metadata", new JSONObject(chunk.getMetadata()));
        }

        JSONObject entry = new JSONObject();
        entry.put("citationNumber", citationNumber);
        entry.put("chunk", chunkObj);
        return entry;
    }

    private record CitedChunk(int citationNumber, RagDocumentChunk chunk) {}

    private record CitationBatch(List<CitedChunk> chunks, int index, boolean isLast) {}
}
