/*
 * Both values are optional: empty means the setting is absent or unusable.
 */
package com.calvitra.rag.service;

import java.util.Optional;

/** The RAG values of the saved AI settings. */
public interface RagApiServiceInterface {

    Optional<String> getRagEndpoint();

    Optional<Integer> getRetrievalSnippetCount();
}
