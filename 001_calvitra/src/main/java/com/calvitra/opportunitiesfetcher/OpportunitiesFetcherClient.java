/*
 * Talks to a remote fetcher service over HTTP, using a bearer token on every request. Metadata
 * calls for the latest dataset, an archived fiscal-year dataset and a notice's attachments go
 * through restClient and withRetry, which retries 5xx and transport failures with doubling
 * backoff. Content downloads go through contentRestClient, which has a longer read timeout, and
 * are tried once. They turn 503 (and 404 where handled) into result values, stream the body to a
 * local path, and check it against Content-Length. The only shared state is the two clients and
 * maxAttempts, all fixed in the constructor.
 */
package com.calvitra.opportunitiesfetcher;

import com.calvitra.opportunitiesfetcher.dto.AttachmentsResponse;
import com.calvitra.opportunitiesfetcher.dto.LatestDatasetResponse;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;

@Component
@Slf4j
public class OpportunitiesFetcherClient {

    /**
     * First backoff delay in milliseconds, doubled for each later attempt.
     */
    private static final int BACKOFF_BASE_MS = 500;

    /**
     * Used only for the JSON metadata calls, whose read timeout equals the connect timeout.
     */
    private final RestClient restClient;
    private final RestClient contentRestClient;
    /**
     * Total attempts, including the first one, that withRetry makes for a metadata call.
     */
    private final int maxAttempts;

    /**
     * With no settings given, both clients connect within 30 s, metadata reads time out after 30
     * s, content reads after 600 s, and withRetry makes 3 attempts.
     */
    public OpportunitiesFetcherClient(@Value("${opportunitiesFetcher.baseUrl}") String baseUrl,
                                      @Value("${opportunitiesFetcher.bearerToken}") String bearerToken,
                                      @Value("${opportunitiesFetcher.timeoutSeconds:30}") int timeoutSeconds,
                                      @Value("${opportunitiesFetcher.contentTimeoutSeconds:600}") int contentTimeoutSeconds,
                                      @Value("${opportunitiesFetcher.maxAttempts:3}") int maxAttempts) {
        this.restClient = buildClient(baseUrl, bearerToken, timeoutSeconds, timeoutSeconds);
        // Separate client for streamed downloads: same connect timeout, its own (longer) read timeout.
        this.contentRestClient = buildClient(baseUrl, bearerToken, timeoutSeconds, contentTimeoutSeconds);
        this.maxAttempts = maxAttempts;
    }

    /**
     * The connect timeout bounds opening the connection, and the response timeout bounds waiting
     * on the socket for data. So a long download fails only if data stops arriving for
     * readTimeoutSeconds, not if the whole transfer takes longer.
     */
    private static RestClient buildClient(String baseUrl, String bearerToken,
                                           int connectTimeoutSeconds, int readTimeoutSeconds) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(connectTimeoutSeconds))
                .setResponseTimeout(Timeout.ofSeconds(readTimeoutSeconds))
                .build();
        // The client's own retries would wait out a 503's Retry-After; retries are withRetry's alone.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build();
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);

        // The Authorization header is set once here as a default, so no request method below adds
        // credentials itself.
        return RestClient.builder()
                .baseUrl(baseUrl)
                .defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken)
                .requestFactory(factory)
                .build();
    }

    /**
     * retrieve() throws RestClientResponseException on a non-2xx status. withRetry turns a 4xx
     * into OpportunitiesFetcherException at once and retries a 5xx.
     */
    public LatestDatasetResponse getLatestDataset(String source) {
        return withRetry(() -> restClient.get()
                .uri("/api/v1/sources/{source}/datasets/latest", source)
                .retrieve()
                .body(LatestDatasetResponse.class));
    }

    /** Fetches the dataset record for one archived fiscal year (metadata only, no content). */
    public LatestDatasetResponse getArchivedDataset(int year) {
        // Uses the fixed ARCHIVED_SOURCE path segment rather than a caller-given source, and reads
        // the body into the same response type as the latest-dataset call.
        return withRetry(() -> restClient.get()
                .uri("/api/v1/sources/{source}/datasets/{year}", ARCHIVED_SOURCE, year)
                .retrieve()
                .body(LatestDatasetResponse.class));
    }

    public AttachmentsResponse getAttachments(String source, String noticeId) {
        // Retried through withRetry like the other metadata calls. A 404 for an unknown notice is
        // a 4xx, so it is thrown without retry.
        return withRetry(() -> restClient.get()
                .uri("/api/v1/sources/{source}/opportunities/{noticeId}/attachments", source, noticeId)
                .retrieve()
                .body(AttachmentsResponse.class));
    }

    /**
     * Streams the latest dataset bundle directly to {@code target} on the local filesystem.
     * The 503 not-ready path is a value result, not an exception; a streaming failure or an
     * unexpected status surfaces as an exception (no retry is attempted).
     */
    public DatasetDownloadResult downloadLatestDatasetTo(String source, Path target) {
        // exchange hands every status to the lambda instead of applying retrieve's error handlers.
        // The true argument makes Spring close the response once the lambda returns.
        return contentRestClient.get()
                .uri("/api/v1/sources/{source}/datasets/latest/content", source)
                .exchange((req, resp) -> {
                    HttpStatusCode status = resp.getStatusCode();
                    // Not-ready is returned as a value so the caller can schedule its own retry.
                    // Without a Retry-After header the wait defaults to 30 seconds, and without a
                    // reason header the reason is "".
                    if (status == HttpStatus.SERVICE_UNAVAILABLE) {
                        return new DatasetDownloadResult.NotReady(
                                parseRetryAfter(resp.getHeaders()),
                                headerOrEmpty(resp.getHeaders(), "X-Not-Ready-Reason"));
                    }
                    // Here a 404 is not mapped to a result, unlike the archived and attachment
                    // downloads, so it lands in this exception.
                    if (!status.is2xxSuccessful()) {
                        throw new OpportunitiesFetcherException("Fetcher returned " + status.value()
                                + " for dataset content of " + source);
                    }
                    // Spring reports -1 when the response has no Content-Length. That value skips
                    // the size check in streamAndVerify and becomes a null size in the result.
                    long expected = resp.getHeaders().getContentLength();
                    streamAndVerify(resp.getBody(), target, expected);
                    // The date, checksum and completion headers are passed through as received and
                    // may be null. The date is null when it is missing or unparseable.
                    return new DatasetDownloadResult.Ready(
                            parseLocalDate(resp.getHeaders().getFirst("X-Dataset-Date")),
                            resp.getHeaders().getFirst("X-Dataset-Sha256"),
                            resp.getHeaders().getFirst("X-Dataset-Completed-At"),
                            expected >= 0 ? expected : null);
                }, true);
    }

    /**
     * Streams an archived fiscal-year bundle directly to {@code target} on the local filesystem.
     * Maps three outcomes: 2xx (Ready), 503 (NotReady + Retry-After), and 404 (NotFound).
     * Other non-2xx statuses surface as {@link OpportunitiesFetcherException}.
     */
    public DatasetDownloadResult downloadArchivedDatasetTo(int year, Path target) {
        // Same flow as downloadLatestDatasetTo, except that a 404 becomes NotFound instead of an
        // exception.
        return contentRestClient.get()
                .uri("/api/v1/sources/{source}/datasets/{year}/content", ARCHIVED_SOURCE, year)
                .exchange((req, resp) -> {
                    HttpStatusCode status = resp.getStatusCode();
                    if (status == HttpStatus.SERVICE_UNAVAILABLE) {
                        return new DatasetDownloadResult.NotReady(
                                parseRetryAfter(resp.getHeaders()),
                                headerOrEmpty(resp.getHeaders(), "X-Not-Ready-Reason"));
                    }
                    // Checked before the 2xx test because 404 is not a success code and would
                    // otherwise fall into the generic exception below.
                    if (status == HttpStatus.NOT_FOUND) {
                        return new DatasetDownloadResult.NotFound(
                                headerOrEmpty(resp.getHeaders(), "X-Not-Found-Reason"));
                    }
                    if (!status.is2xxSuccessful()) {
                        throw new OpportunitiesFetcherException("Fetcher returned " + status.value()
                                + " for archived dataset content of FY" + year);
                    }
                    long expected = resp.getHeaders().getContentLength();
                    streamAndVerify(resp.getBody(), target, expected);
                    return new DatasetDownloadResult.Ready(
                            parseLocalDate(resp.getHeaders().getFirst("X-Dataset-Date")),
                            resp.getHeaders().getFirst("X-Dataset-Sha256"),
                            resp.getHeaders().getFirst("X-Dataset-Completed-At"),
                            expected >= 0 ? expected : null);
                }, true);
    }

    /**
     * Streams an attachment directly to {@code target} on the local filesystem. Like the dataset
     * download, the 503 not-ready path is a value result, and a truncated transfer throws
     * (without a retry).
     */
    public AttachmentDownloadResult downloadAttachmentTo(String source, String noticeId, String attachmentId, Path target) {
        // Same status handling as the archived download, with path variables for source, notice
        // and attachment.
        return contentRestClient.get()
                .uri("/api/v1/sources/{source}/opportunities/{noticeId}/attachments/{attachmentId}/content",
                        source, noticeId, attachmentId)
                .exchange((req, resp) -> {
                    HttpStatusCode status = resp.getStatusCode();
                    if (status == HttpStatus.SERVICE_UNAVAILABLE) {
                        return new AttachmentDownloadResult.NotReady(
                                parseRetryAfter(resp.getHeaders()),
                                headerOrEmpty(resp.getHeaders(), "X-Not-Ready-Reason"));
                    }
                    if (status == HttpStatus.NOT_FOUND) {
                        return new AttachmentDownloadResult.NotFound(
                                headerOrEmpty(resp.getHeaders(), "X-Not-Found-Reason"));
                    }
                    if (!status.is2xxSuccessful()) {
                        throw new OpportunitiesFetcherException("Fetcher returned " + status.value()
                                + " for attachment " + attachmentId);
                    }
                    // Content-Length is read before streaming because it is both the expected size
                    // for the check and the size reported in Ready.
                    long expected = resp.getHeaders().getContentLength();
                    streamAndVerify(resp.getBody(), target, expected);
                    // Id, name and completion time come from the fetcher's own headers and may be
                    // null. The content type is taken from the standard Content-Type header.
                    return new AttachmentDownloadResult.Ready(
                            resp.getHeaders().getFirst("X-Attachment-Id"),
                            resp.getHeaders().getFirst("X-Attachment-Name"),
                            resp.getHeaders().getFirst("X-Attachment-Completed-At"),
                            expected >= 0 ? expected : null,
                            resp.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE));
                }, true);
    }

    /** Streams {@code body} to {@code target}, deleting a partial file on failure or size mismatch. */
    private static void streamAndVerify(java.io.InputStream body, Path target, long expectedBytes) {
        // Set only when the copy succeeds. Every failure path throws, so the check below always
        // sees a real byte count.
        long written;
        // Try-with-resources closes the body stream before the size check, whether the copy
        // succeeds or fails.
        try (java.io.InputStream in = body) {
            // REPLACE_EXISTING lets a re-download overwrite an earlier file at target; without it
            // the copy would fail on an existing file.
            written = java.nio.file.Files.copy(in, target,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            deleteQuietly(target);
            throw new OpportunitiesFetcherException("Failed to stream fetcher response to " + target, e);
        }
        // For example, with a Content-Length of 1048576 and a stream that ends after 524288 bytes,
        // the file is deleted and the message reports both numbers. An expectedBytes of -1 skips
        // the check.
        if (expectedBytes >= 0 && written != expectedBytes) {
            deleteQuietly(target);
            throw new OpportunitiesFetcherException(
                    "Truncated transfer to " + target + ": expected " + expectedBytes + " bytes, received " + written);
        }
    }

    /**
     * Swallows its own failure so the exception from streaming or the size check is the one the
     * caller sees.
     */
    private static void deleteQuietly(Path target) {
        try {
            java.nio.file.Files.deleteIfExists(target);
        } catch (Exception ignored) {
            // best effort; the exception that triggered this is what gets surfaced
        }
    }

    /**
     * Only the delta-seconds form is read: "120" gives 120 and " 45 " gives 45 after trim. A
     * missing header or the HTTP-date form falls back to 30.
     */
    private static int parseRetryAfter(HttpHeaders headers) {
        String raw = headers.getFirst("Retry-After");
        if (raw == null) {
            return 30;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    private static String headerOrEmpty(HttpHeaders headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value;
    }

    /**
     * Parses the {@code X-Dataset-Date} header (ISO-8601 {@code yyyy-MM-dd}) defensively.
     * A missing or malformed value does not fail an otherwise-successful stream; returns null
     * rather than throwing.
     */
    private static LocalDate parseLocalDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * RestClientResponseException is caught before its superclass RestClientException, so a 4xx is
     * thrown at once while a 5xx is retried. Any other RestClientException, such as an I/O error,
     * is also retried. With maxAttempts 3, a run that keeps failing sleeps 500 ms and then 1000
     * ms, with no sleep after the last attempt. If maxAttempts is zero or less, no request is made
     * and the exception carries a null cause.
     */
    private <T> T withRetry(Supplier<T> op) {
        RuntimeException lastError = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                return op.get();
            } catch (RestClientResponseException e) {
                HttpStatusCode status = e.getStatusCode();
                if (!status.is5xxServerError()) {
                    throw new OpportunitiesFetcherException("Fetcher returned " + status.value() + ": " + e.getMessage(), e);
                }
                lastError = e;
                log.warn("Fetcher 5xx on attempt {}/{}: {}", attempt, maxAttempts, e.getMessage());
            } catch (RestClientException e) {
                lastError = e;
                log.warn("Fetcher transport error on attempt {}/{}: {}", attempt, maxAttempts, e.getMessage());
            }
            // Skips the sleep after the last attempt, so a failing request is reported as soon as
            // attempts run out.
            if (attempt < maxAttempts) {
                sleepBackoff(attempt);
            }
        }
        throw new OpportunitiesFetcherException("Fetcher request failed after " + maxAttempts + " attempts", lastError);
    }

    private static void sleepBackoff(int attempt) {
        // The shift doubles the delay on each attempt: attempt 1 waits 500 ms, 2 waits 1000 ms,
        // and 3 waits 2000 ms.
        long delay = BACKOFF_BASE_MS * (1L << (attempt - 1));
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before stopping the retries, so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new OpportunitiesFetcherException("Interrupted during retry backoff", ie);
        }
    }

    /**
     * Fixed source segment used by both archived-dataset calls, in place of the caller-given
     * source the other endpoints take.
     */
    private static final String ARCHIVED_SOURCE = "sam-gov-archived";
}
