/*
 * Checked exception whose message lists the failed file names, which are also kept as a list
 * behind the Lombok getter.
 */
package com.calvitra.collection.exception;

import java.util.List;

import lombok.Getter;

/** Files of the chat's collections could not be brought up to date in the RAG service. */
@Getter
public class CollectionRefreshFailedException extends Exception {
    private final List<String> failedFiles;

    public CollectionRefreshFailedException(final List<String> failedFiles) {
        super("Collection files could not be indexed: " + failedFiles);
        this.failedFiles = failedFiles;
    }
}
