/*
 * Runs one similarity search against the RAG service and returns the matching passages.
 * RagApiProviderService supplies both the prepared POST and a fresh HTTP client, and the client
 * lives only for this call because try-with-resources closes it. The reply body is read as text,
 * checked for a 2xx status, then mapped by the shared ObjectMapper into a list of
 * RagDocumentChunk.
 */
package com.calvitra.visi.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.rag.service.RagApiProviderService;
import com.calvitra.visi.exception.RagRetrievalException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Component;

/** Similarity search of the RAG service over the given documents (file hashes). */
@Component
@RequiredArgsConstructor
public class RagRetrievalTool {

    private final RagApiProviderService ragApiProviderService;
    private final ObjectMapper objectMapper;

    /**
     * The passages of the documents closest to the query, best first. A refused or failed search
     * throws RagRetrievalException with the RagApiResponseException or IOException as its cause.
     */
    public List<RagDocumentChunk> retrieve(final String query, final List<String> documentIds) {
        final HttpPost post;
        try {
            post = ragApiProviderService.createSimilaritySearchPost(query, documentIds);
        } catch (Exception e) {
            throw new RagRetrievalException("Cannot build the similarity search: " + e.getMessage(), e);
        }
        try (CloseableHttpClient client = ragApiProviderService.createHttpClient()) {
            return client.execute(post, response -> {
                final int status = response.getStatusLine().getStatusCode();
                // The body is read before the status test so that an error reply's text can travel
                // inside RagApiResponseException; reading it also consumes the entity.
                final String body = response.getEntity() == null ? ""
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status < 200 || status >= 300) {
                    // RagRetrievalException is unchecked, since retrieve declares no throws, so it
                    // leaves the handler without being rewrapped by the IOException catch below
                    // and keeps its RagApiResponseException cause.
                    throw new RagRetrievalException("Similarity search answered " + status,
                            new RagApiResponseException(status, body));
                }
                // An empty 2xx body makes Jackson throw an IOException, which surfaces as
                // "Similarity search failed".
                return objectMapper.readValue(body, new TypeReference<List<RagDocumentChunk>>() { });
            });
        } catch (IOException e) {
            throw new RagRetrievalException("Similarity search failed: " + e.getMessage(), e);
        }
    }
}
