/*
 * Performs HTTP calls against a SharePoint REST API and an OAuth token endpoint through Apache
 * HttpClient. GET calls go through executeGetRequestWithRetry. On a 401 it fetches a new token
 * with getRefreshToken and retries once, and on a 503 it sleeps one second and retries once with
 * the same token. The returned ResponseWithToken carries any new token fields together with the
 * body. File hashes are fetched by building one OData batch POST of property queries, then
 * matching each part of the batch response to the file at the same list index. Every request is
 * sent by a fresh client from createHttpClientBuilder, which applies the JVM proxy settings and
 * optional proxy credentials.
 */
package com.calvitra.connector.sharepoint.helper;

import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.connector.sharepoint.entity.EntityResponse;
import com.calvitra.connector.sharepoint.entity.ResponseWithToken;
import com.calvitra.connector.sharepoint.util.JsonUtil;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.RefreshTokenRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.File;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.odata2.api.batch.BatchException;
import org.apache.olingo.odata2.api.client.batch.BatchPart;
import org.apache.olingo.odata2.api.client.batch.BatchQueryPart;
import org.apache.olingo.odata2.api.client.batch.BatchSingleResponse;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * The only instance state is jsonHelper, which parses token responses and extracts messages from
 * error bodies; everything else is static or per call.
 */
public class RequestHelper {

    public static final String GRANT_TYPE_REFRESH = "refresh_token";
    public static final String CLIENT_ID = "client_id";
    public static final String GRANT_TYPE = "grant_type";
    public static final String SCOPE = "scope";
    public static final String CODE = "code";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String CLIENT_SECRET = "client_secret";
    /**
     * The first %s is the site path and the second is the already encoded server-relative file
     * path. The result is a relative URI placed inside a batch part.
     */
    public static final String HASH_REQUEST_PATH = "%s/_api/Web/GetFileByServerRelativePath(DecodedUrl='%s')/properties";
    public static final String BATCH_REQUEST_PATH = "https://%s%s/_api/$batch";
    /**
     * The wait before the single 503 retry in handleServiceUnavailable.
     */
    public static final long ONE_SECOND_IN_MILLI = 1000;

    private static final String APPLICATION_JSON_ODATA_VERBOSE = "application/json;odata=verbose";

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestHelper.class);
    private final JsonHelper jsonHelper;

    public RequestHelper(JsonHelper jsonHelper) {
        this.jsonHelper = jsonHelper;
    }

    /**
     * The path ends up inside a single-quoted literal, DecodedUrl='...'. Percent-encoding keeps it
     * a valid URI, and doubling quotes keeps a quote from ending the literal early: "it's
     * report.txt" becomes "it''s%20report.txt". Encoded slashes are turned back into "/" so the
     * path keeps its folder structure.
     */
    public static String encodeUriForSharepoint(String uri) {
        return UriUtils.encodePath(uri, StandardCharsets.UTF_8)
                .replace("%2F", "/")
                .replace("'", "''");
    }

    /**
     * Builds the form fields for the token endpoint. For the refresh grant, the code argument is
     * sent under "refresh_token" and redirectUrl is ignored. Any other grant sends it as "code"
     * with "redirect_uri". Scope is left out when null, and grantType must be non-null because
     * equals is called on it.
     */
    public List<NameValuePair> addParameters(String clientId, String grantType, String scope, String code,
                                             String redirectUrl, String clientSecret) {

        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(CLIENT_ID, clientId));
        parameters.add(new BasicNameValuePair(GRANT_TYPE, grantType));
        if (scope != null) {
            parameters.add(new BasicNameValuePair(SCOPE, scope));
        }
        if (grantType.equals(GRANT_TYPE_REFRESH)) {
            parameters.add(new BasicNameValuePair(GRANT_TYPE_REFRESH, code));
        } else {
            parameters.add(new BasicNameValuePair(CODE, code));
            parameters.add(new BasicNameValuePair(REDIRECT_URI, redirectUrl));
        }
        parameters.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));
        return parameters;
    }

    /**
     * Sends the fields as an URL-encoded form. Any status other than 200 is logged and thrown as
     * ApiRequestException, so a returned response always has status 200.
     */
    public HttpResponse executePostRequest(String url, List<NameValuePair> parameters) throws ApiRequestException, IOException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(parameters));

        // The client is closed when the try block ends, which is why the entity is buffered first.
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
            CloseableHttpResponse response = httpClient.execute(request);
            // Buffered before the client closes, so callers can still read the body.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));

            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Error executing request: code {} reason {}", "" + response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                throw new ApiRequestException("Error executing request", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }

            return response;
        }

    }

    /**
     * Returns the response whatever its status; callers decide what a non-200 means. A response
     * with no entity is returned as is, and getEntityFromResponse rejects it with an IOException.
     */
    public HttpResponse executeGetRequest(String url, String accessToken, String acceptHeader) throws IOException {

        HttpGet request = new HttpGet(url);
        request.addHeader("Authorization", "Bearer " + accessToken);
        request.addHeader("Accept", acceptHeader);

        try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
            CloseableHttpResponse response = httpClient.execute(request);
            // Buffered before the client closes, so callers can still read the body.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    public ResponseWithToken executeGetRequestWithRetry(String url, String accessToken, RefreshTokenRequest refreshTokenRequest) throws IOException, ApiRequestException {
        return executeGetRequestWithRetry(url, accessToken, refreshTokenRequest, APPLICATION_JSON_ODATA_VERBOSE);
    }

    /**
     * A blank or null token fails fast with a 401 ApiRequestException and no network call is made.
     */
    public ResponseWithToken executeGetRequestWithRetry(String url, String accessToken, RefreshTokenRequest refreshTokenRequest, String acceptHeader) throws IOException, ApiRequestException {

        // Pre-emptive check: validate access token before making API call
        if (accessToken == null || accessToken.isBlank()) {
            LOGGER.error("SharePoint API call attempted with null/empty access token. URL: {}", url);
            throw new ApiRequestException(
                "SharePoint access token is missing. User must re-authenticate with SharePoint.",
                401,
                "Unauthorized"
            );
        }

        HttpResponse httpResponse = executeGetRequest(url, accessToken, acceptHeader);
        // The body is read before the status is checked. A response with no entity therefore ends
        // in an IOException even when the status is 401 or 503.
        EntityResponse entityResponse = getEntityFromResponse(httpResponse);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

        // Null token fields tell the caller that the token it passed is still valid and nothing
        // needs saving.
        if (statusCode == 200) {
            // Response was successful, return as is
            return new ResponseWithToken(null, null, null, entityResponse);
        } else if (statusCode == 401) {
            // Token expired - try to refresh
            LOGGER.warn("Received 401 Unauthorized from SharePoint. Attempting token refresh. URL: {}", url);
            // The refreshed access token, refresh token and expiry come back in the result so the
            // caller can store them.
            return handleExpiredToken(url, refreshTokenRequest, acceptHeader);
        } else if (statusCode == 503) {
            // Service unavailable - retry once after a short wait
            return handleServiceUnavailable(httpResponse, url, accessToken, acceptHeader);
        } else if (statusCode != 200) {
            // Extract error details from response body
            String errorContent = entityResponse.getStringContent();
            // Any other status, for example 404, is turned into an ApiRequestException carrying
            // the message parsed from the SharePoint error body.
            String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Error executing request");
            throw new ApiRequestException("Error executing request", statusCode, reasonPhrase, errorMessage);
        }else{
            throw new IOException("Failed to get resource for url: " + url);
        }
    }

    /**
     * Does exactly one refresh and one retry. A failing retry, including a second 401, is thrown
     * rather than refreshed again, so this path cannot loop.
     */
    private ResponseWithToken handleExpiredToken(String url, RefreshTokenRequest refreshTokenRequest, String acceptHeader) throws IOException, ApiRequestException {

        // getRefreshToken throws rather than returning null, so the token read on the next line is
        // taken from a 200 token response.
        AccessTokenResponse tokenHttpResponse = getRefreshToken(refreshTokenRequest);
        HttpResponse retryGetResponse = executeGetRequest(url, tokenHttpResponse.getAccessToken(), acceptHeader);
        EntityResponse tokenEntityResponse = getEntityFromResponse(retryGetResponse);
        int statusCode = retryGetResponse.getStatusLine().getStatusCode();
        String reasonPhrase = retryGetResponse.getStatusLine().getReasonPhrase();

        if (statusCode != 200) {
            String errorContent = tokenEntityResponse.getStringContent();
            String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Failed to retry request after token refresh");
            throw new ApiRequestException("Failed to retry request after token refresh", statusCode, reasonPhrase, errorMessage);
        }

        return new ResponseWithToken(tokenHttpResponse.getAccessToken(), tokenHttpResponse.getRefreshToken(), tokenHttpResponse.getExpiresIn(), tokenEntityResponse);
    }

    /**
     * The original response is used only to report its status when the sleep is interrupted. The
     * retry reuses the same token, and a second 503 or any other non-200 is thrown.
     */
    public ResponseWithToken handleServiceUnavailable(HttpResponse httpResponse, String url, String accessToken, String acceptHeader) throws ApiRequestException, IOException {

        try {
            Thread.sleep(ONE_SECOND_IN_MILLI);
        } catch (InterruptedException e) {
            throw new ApiRequestException("Could not retry get request", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
        }
        HttpResponse retryGetResponse = executeGetRequest(url, accessToken, acceptHeader);
        EntityResponse tokenEntityResponse = getEntityFromResponse(retryGetResponse);
        int statusCode = retryGetResponse.getStatusLine().getStatusCode();
        String reasonPhrase = retryGetResponse.getStatusLine().getReasonPhrase();

        if (statusCode != 200) {
            String errorContent = tokenEntityResponse.getStringContent();
            String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Failed to retry request");
            throw new ApiRequestException("Failed to retry request", statusCode, reasonPhrase, errorMessage);
        }

        return new ResponseWithToken(null, null, null, tokenEntityResponse);
    }

    public AccessTokenResponse getRefreshToken(RefreshTokenRequest refreshTokenRequest) throws ApiRequestException {

        String tokenUrl = String.format(
                "%s/%s/oauth2/v2.0/token",
                SharepointConnector.getSharepointLoginMicrosoftUrl(),
                refreshTokenRequest.getTenantId()
        );

        List<NameValuePair> parameters = addParameters(
                refreshTokenRequest.getClientId(),
                GRANT_TYPE_REFRESH,
                refreshTokenRequest.getScope(),
                refreshTokenRequest.getRefreshToken(),
                null,
                refreshTokenRequest.getClientSecret()
        );

        HttpResponse response;
        try {
            // Transport failures are wrapped so that callers only handle ApiRequestException from
            // this method.
            response = executePostRequest(tokenUrl, parameters);
        } catch (IOException e) {
            throw new ApiRequestException("Failed to execute request to get Sharepoint Auth Refresh Token", e);
        }
        
        int statusCode = response.getStatusLine().getStatusCode();
        String reasonPhrase = response.getStatusLine().getReasonPhrase();
        
        if (statusCode != 200) {
            try {
                EntityResponse entityResponse = getEntityFromResponse(response);
                String errorContent = entityResponse.getStringContent();
                String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Failed to get refresh token");
                throw new ApiRequestException("Failed to get refresh token", statusCode, reasonPhrase, errorMessage);
            } catch (IOException e) {
                throw new ApiRequestException(e.getMessage());
            }
        }

        try {
            EntityResponse entityResponse = getEntityFromResponse(response);
            // The JSON body is mapped into an AccessTokenResponse and its expiry is logged before
            // it is returned.
            AccessTokenResponse tokenResponse = jsonHelper.mapJsonToConnectorAuth(entityResponse.getStringContent());
            logTokenAcquisition(tokenResponse, "refresh");
            return tokenResponse;
        } catch (IOException e) {
            throw new ApiRequestException("Failed to get refresh token from response", e);
        }
    }

    /**
     * Reads the whole entity into memory and decodes it as UTF-8 whatever charset the response
     * declares. Both the text and the raw bytes are kept so callers can use either.
     */
    public EntityResponse getEntityFromResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // Entities set up by this class are BufferedHttpEntity instances, which are
            // repeatable, so this read does not depend on the closed client.
            byte[] entityBytes = EntityUtils.toByteArray(entity);
            String entityString = new String(entityBytes, StandardCharsets.UTF_8);
            return new EntityResponse(entityString, entityBytes);
        } else {
            throw new IOException("No entity found in the response");
        }
    }

    /**
     * Extracts and logs the error message from a Sharepoint API response.
     *
     * @param errorContent  The response body containing the error
     * @param statusCode    The HTTP status code
     * @param reasonPhrase  The HTTP reason phrase
     * @param contextMessage  Context message for the error (e.g., "Error executing request", "Failed to get refresh token")
     * @return The extracted error message for inclusion in ApiRequestException
     */
    private String extractAndLogSharepointApiError(String errorContent, int statusCode, String reasonPhrase, String contextMessage) {
        // A null from the extractor is replaced by a fixed text, so the returned message is never
        // null.
        String errorMessage = jsonHelper.extractErrorMessageFromResponse(errorContent);
        errorMessage = (errorMessage != null) ? errorMessage : "Error message not provided from the Sharepoint API";

        LOGGER.error("{}: code {} reason {}  - error message from Sharepoint API: {}",
                    contextMessage, "" + statusCode, reasonPhrase, errorMessage);

        return errorMessage;
    }

    /**
     * Logs token acquisition details including expiry time.
     *
     * @param tokenResponse The token response containing expiry information
     * @param grantType The OAuth grant type used (e.g., "refresh")
     */
    private void logTokenAcquisition(AccessTokenResponse tokenResponse, String grantType) {
        // Nothing is logged when the response or its expiresIn is null.
        if (tokenResponse != null && tokenResponse.getExpiresIn() != null) {
            try {
                // expiresIn is a string of seconds, so "3599" gives an expiry time of now plus
                // 3599 seconds.
                long expiresInSeconds = Long.parseLong(tokenResponse.getExpiresIn());
                Instant expiryTime = Instant.now().plusSeconds(expiresInSeconds);
                LOGGER.info("SharePoint token acquired via {} grant. Token expires at {} (in {} seconds)",
                    grantType, expiryTime, expiresInSeconds);
            } catch (NumberFormatException e) {
                // A non-numeric expiresIn is still logged, as its raw value.
                LOGGER.info("SharePoint token acquired via {} grant. ExpiresIn value: {}",
                    grantType, tokenResponse.getExpiresIn());
            }
        }
    }

    /**
     * Builds, without sending, one POST that asks for the properties of every file in a single
     * OData batch. The body is a one-shot InputStreamEntity, so the request can be sent only once.
     */
    public HttpPost buildBatchRequestForFileHashes(FilesRequest filesRequest,
                                                   List<File> files,
                                                   String accessToken) {
        String batchUrl = String.format(BATCH_REQUEST_PATH,
                filesRequest.getSite().getHost(),
                filesRequest.getSite().getPath());
        HttpPost request = new HttpPost(batchUrl);

        // A fresh random boundary per batch keeps part separators from clashing with file content.
        String batchId = UUID.randomUUID().toString();
        String batchBoundary = "batch_" + batchId;

        // Part order follows the files list, and processFileHashes depends on that order to pair
        // responses with files.
        List<BatchPart> batchParts = formatSingleFileRequests(filesRequest, files);

        InputStream batchRequestBody = EntityProvider.writeBatchRequest(
                batchParts,
                batchBoundary
        );

        request.addHeader("Authorization", "Bearer " + accessToken);
        // The boundary given here must match the one written into the body, which is why the same
        // value is passed to both.
        request.addHeader("Content-Type", "multipart/mixed; boundary=" + batchBoundary);
        request.addHeader("Accept", APPLICATION_JSON_ODATA_VERBOSE);
        // The Host header is set explicitly to the site host taken from the request.
        request.addHeader("Host", filesRequest.getSite().getHost());

        InputStreamEntity entity = new InputStreamEntity(batchRequestBody);
        request.setEntity(entity);
        return request;
    }

    /**
     * Builds one GET part per file, in list order. Site path "/sites/team", file path "/Shared
     * Documents" and name "a.txt" give
     * ".../sites/team/_api/Web/GetFileByServerRelativePath(DecodedUrl='/sites/team/Shared%20Documents/a.txt')/properties".
     * The file path is joined to the site path as given and the name follows a "/".
     */
    public List<BatchPart> formatSingleFileRequests(FilesRequest filesRequest, List<File> files) {
        List<BatchPart> batchParts = new ArrayList<>();

        for (File file : files) {
            String fileUrl = String.format(HASH_REQUEST_PATH, filesRequest.getSite().getPath(), encodeUriForSharepoint(filesRequest.getSite().getPath() + file.getFilePath() + "/" + file.getName()));
            Map<String, String> queryHeaders = new HashMap<>();
            queryHeaders.put("Accept", APPLICATION_JSON_ODATA_VERBOSE);
            BatchQueryPart queryPart = BatchQueryPart.method("GET").uri(fileUrl).headers(queryHeaders).build();
            batchParts.add(queryPart);
        }

        return batchParts;
    }

    public void processFileHashes(HttpPost request, List<File> files) throws IOException, BatchException, ApiRequestException {
        List<BatchSingleResponse> batchResponses = fetchBatchResponses(request);
        // Pairing is done by index, so a count mismatch rejects the whole batch before any file is
        // touched.
        if (batchResponses.size() != files.size()) {
            LOGGER.error("Batch responses size: {} does not match the number of files requested: {}", batchResponses.size(), files.size());
            throw new ApiRequestException("Batch response size does not match the number of files requested");
        }

        for (int i = 0; i < batchResponses.size(); i++) {
            BatchSingleResponse singleResponse = batchResponses.get(i);
            // Each part's status arrives as a string; a value that is not an integer makes
            // parseInt throw NumberFormatException.
            int statusCode = Integer.parseInt(singleResponse.getStatusCode());

            // The first failing part stops the loop. Files before it have already had their hash
            // set in place, and files after it keep their previous hash.
            if (statusCode != 200) {
                // Extract detailed error message from response body
                String errorMessage = extractAndLogSharepointApiError(singleResponse.getBody(), statusCode, singleResponse.getStatusInfo(), "Error executing hash request");

                throw new ApiRequestException("Could not get hash for file " + files.get(i).getName(),
                        statusCode,
                        singleResponse.getStatusInfo(),
                        errorMessage);
            }

            File file = files.get(i);
            // The part body is parsed as JSON and JsonUtil picks the hash out of the file
            // properties.
            file.setHash(JsonUtil.extractHashFromProperties(new JSONObject(singleResponse.getBody())));
        }
    }

    /**
     * The outer response must carry a Content-Type header, because its boundary is needed to split
     * the multipart body. The status of the outer response is not checked here.
     */
    protected List<BatchSingleResponse> fetchBatchResponses(HttpPost request) throws IOException, BatchException {
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
            HttpResponse response = httpClient.execute(request);
            InputStream responseContent = response.getEntity().getContent();
            String contentType = response.getFirstHeader("Content-Type").getValue();
            // Parsing runs inside the try block, so it reads the unbuffered stream before the
            // client is closed.
            return EntityProvider.parseBatchResponse(responseContent, contentType);
        }
    }

    /**
     * Creates an HttpClientBuilder that uses the JVM system proxy settings.
     * <p>
     * When the {@code http.proxyUser} and {@code http.proxyPassword} system properties are set
     * and a proxy host and port are known, a {@link BasicCredentialsProvider} is registered
     * with those credentials for the proxy's {@link AuthScope}.
     * </p>
     *
     * @return Configured HttpClientBuilder instance
     */
    public static HttpClientBuilder createHttpClientBuilder() {
        // useSystemProperties picks up the JVM networking properties, and the route planner sends
        // each request through whatever proxy the default ProxySelector chooses.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .useSystemProperties()
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));

        final String proxyUser = System.getProperty("http.proxyUser");
        final String proxyPass = System.getProperty("http.proxyPassword");

        // If proxy user and password are provided, set up credentials provider to pass them to the proxy server
        if (proxyUser != null && proxyPass != null) {
            BasicCredentialsProvider creds = new BasicCredentialsProvider();

            // Host and port fall back to the https.* properties independently, so an http host can
            // be paired with an https port.
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            if (proxyHost == null) {
                proxyHost = System.getProperty("https.proxyHost");
            }
            if (proxyPort == null) {
                proxyPort = System.getProperty("https.proxyPort");
            }

            // With no host, or with a missing or empty port, no credentials provider is attached
            // and the builder keeps only the proxy routing.
            if (proxyHost != null && proxyPort != null && !proxyPort.isEmpty()) {
                // An unparseable port stays -1, which AuthScope treats as any port, so the
                // credentials then apply to that host on every port.
                int port = -1;
                try {
                    port = Integer.parseInt(proxyPort);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid proxy port: '{}'", proxyPort);
                }

                creds.setCredentials(
                        new AuthScope(proxyHost, port),
                        new UsernamePasswordCredentials(proxyUser, proxyPass)
                );
                // The password itself is never logged, only whether it is empty.
                LOGGER.warn("Setting credentials for proxy: Host '{}', Port '{}', User: '{}' (), Password: '{}'",
                        proxyHost, port, proxyUser,
                        proxyPass.isEmpty() ? "EMPTY" : "REDACTED");

                httpClientBuilder.setDefaultCredentialsProvider(creds);
            }
        }
        return httpClientBuilder;
    }
}
