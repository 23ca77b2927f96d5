/*
 * Three outcomes of a dataset download. The sealed interface limits them to these records, which
 * lets the ingest service treat any result that is neither Ready nor NotReady as NotFound.
 */
package com.calvitra.opportunitiesfetcher;

import java.time.LocalDate;

/** Outcome of streaming a dataset bundle to a file. */
public sealed interface DatasetDownloadResult {

    /** The bundle is on disk; sizeBytes is null when the fetcher sent no length. */
    record Ready(LocalDate datasetDate, String sha256, String completedAt, Long sizeBytes) implements DatasetDownloadResult {}

    /** The fetcher is still preparing the bundle: try again after retryAfterSeconds. */
    record NotReady(int retryAfterSeconds, String reason) implements DatasetDownloadResult {}

    record NotFound(String reason) implements DatasetDownloadResult {}
}
