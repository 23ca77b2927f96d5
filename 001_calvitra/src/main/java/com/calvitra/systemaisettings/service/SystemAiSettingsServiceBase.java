/*
 * Shared connection-testing and framework-check logic for settings services. An AI test
 * deserialises the framework settings and calls their own testSettings; a RAG test opens one HTTP
 * client with redirect following disabled, sends a GET to the health path and then a POST to the
 * index-list path, both with the API key header. Every RAG failure surfaces as a 400
 * ResponseStatusException with a fixed message, except redirects, whose message names the scheme,
 * host and port of the Location target. The client and request factories are protected so
 * subclasses can supply their own.
 */
package com.calvitra.systemaisettings.service;

import static com.calvitra.systemaisettings.service.SystemAiSettingsService.RAG_INDEXED_LIST_ENDPOINT;
import static com.calvitra.systemaisettings.service.SystemAiSettingsService.RAG_PING_ENDPOINT;
import static com.calvitra.systemaisettings.service.SystemAiSettingsService.TEST_CONNECTION_FAILED_RAG;
import static com.calvitra.systemaisettings.service.SystemAiSettingsService.TEST_CONNECTION_FAILED_RAG_REDIRECT;
import static com.calvitra.systemaisettings.service.SystemAiSettingsService.X_API_KEY;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
public abstract class SystemAiSettingsServiceBase {

    /**
     * Empty by default; sent unchanged as the x-api-key header on both probes.
     */
    @Value("${vt.rag.api.key:}")
    private String ragApiKey;

    protected static final String CONTEXT_IS_NOT_INITIALIZED_UNABLE_TO_FETCH_SYSTEM_AI_SETTINGS = "Context is not initialized, unable to fetch system AI settings.";
    protected static final String LLM_PROVIDER_NOT_EQUALS_TO_THE_AVAILABLE_FRAMEWORK = "LLMProvider not equals to the available framework: ";
    protected static final String EMPTY_JSON_LIST = "[]";

    protected void testSystemAiSettings(SystemAiSettingsDto aiSettings) {
        AiSettings settings = SettingsDeserializationFactory.deserialize(aiSettings.getFramework(), aiSettings.getSettings());
        settings.testSettings();
    }

    protected void testSystemRagSettings(RagSettings ragSettings) {
        String endpoint = ragSettings.getEndpoint();
        // try-with-resources closes the client after both probes; the health probe must pass
        // before the index-list probe is sent, since any failure throws out of the block.
        try (CloseableHttpClient client = createDefaultClient()) {
            probeHealthEndpoint(client, endpoint);
            probeIndexedListEndpoint(client, endpoint);
        } catch (ResponseStatusException e) {
            throw e;
        } catch (IOException e) {
            log.warn("Error testing RAG settings for endpoint {}: {}", endpoint, e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, TEST_CONNECTION_FAILED_RAG);
        }
    }

    private void probeHealthEndpoint(CloseableHttpClient client, String endpoint) throws IOException {
        // The endpoint is concatenated as given, so a value ending in "/" produces a double slash
        // before actuator/health.
        HttpGet httpGet = createHttpGet(endpoint + RAG_PING_ENDPOINT);
        httpGet.setHeader(X_API_KEY, ragApiKey);
        // The handler form of execute lets the client consume and release the response; the
        // handler throws on failure and returns null on success.
        client.execute(httpGet, response -> {
            handleRagResponse(response);
            return null;
        });
    }

    private void probeIndexedListEndpoint(CloseableHttpClient client, String endpoint) throws IOException {
        HttpPost httpPost = createHttpPost(endpoint + RAG_INDEXED_LIST_ENDPOINT);
        httpPost.setHeader(X_API_KEY, ragApiKey);
        // The body is the literal JSON array [] sent as application/json.
        httpPost.setEntity(new StringEntity(EMPTY_JSON_LIST, ContentType.APPLICATION_JSON));
        client.execute(httpPost, response -> {
            handleRagPostResponse(response);
            return null;
        });
    }

    protected CloseableHttpClient createDefaultClient() {
        // Redirect following is off so a 3xx reaches the handlers as is and is reported instead of
        // followed silently.
        return HttpClients.custom()
                .disableRedirectHandling()
                .build();
    }

    protected HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    protected HttpPost createHttpPost(String url) {
        return new HttpPost(url);
    }

    protected void handleRagResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();

        // Runs before the 200 check so a 3xx gets the message with the suggested URL rather than
        // the generic failure.
        rejectIfRedirect(response, statusCode);

        // Only exactly 200 passes here, unlike the POST probe, which accepts any 2xx; e.g. 204
        // fails this probe.
        if (statusCode != HttpStatus.OK.value()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, TEST_CONNECTION_FAILED_RAG);
        }

        // Parse the JSON response to check the "status" field
        String responseBody = EntityUtils.toString(response.getEntity());
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode;
        try {
            rootNode = mapper.readTree(responseBody);
        } catch (JsonProcessingException e) {
            log.error("Failed to parse RAG response", e);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, TEST_CONNECTION_FAILED_RAG);
        }

        // A missing status field becomes the text "null", so bodies like {} or {"status":"DOWN"}
        // both fail; the comparison is case-sensitive.
        JsonNode statusNode = rootNode.get("status");
        String statusValue = statusNode != null ? statusNode.asText() : "null";
        if (!"UP".equals(statusValue)) {
            log.error("RAG service is not UP: {}", statusValue);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, TEST_CONNECTION_FAILED_RAG);
        }
    }

    /**
     * Validates the POST probe against {@code /indexed/list}. Redirects are rejected,
     * any 2xx response is treated as success without parsing the body, and any other
     * status fails the test.
     */
    protected void handleRagPostResponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();

        rejectIfRedirect(response, statusCode);

        if (statusCode >= 200 && statusCode < 300) {
            return;
        }

        log.error("RAG POST probe to indexed/list returned status {}", statusCode);
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, TEST_CONNECTION_FAILED_RAG);
    }

    private void rejectIfRedirect(HttpResponse response, int statusCode) {
        if (statusCode >= 300 && statusCode < 400) {
            Header location = response.getFirstHeader("Location");
            String suggestedUrl = location == null ? "(no Location header provided)" : toBaseUrl(location.getValue());
            log.warn("RAG endpoint responded with redirect status {} → {}", statusCode, suggestedUrl);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    TEST_CONNECTION_FAILED_RAG_REDIRECT + suggestedUrl);
        }
    }

    private String toBaseUrl(String locationValue) {
        try {
            URI uri = new URI(locationValue);
            // Relative Locations such as /login have no scheme or host and are returned unchanged,
            // as is any value that fails URI parsing.
            if (uri.getScheme() == null || uri.getHost() == null) {
                return locationValue;
            }
            StringBuilder sb = new StringBuilder()
                    .append(uri.getScheme())
                    .append("://")
                    .append(uri.getHost());
            // getPort returns -1 when no explicit port is given, so the default port stays
            // implicit.
            if (uri.getPort() != -1) {
                sb.append(":").append(uri.getPort());
            }
            return sb.toString();
        } catch (URISyntaxException e) {
            return locationValue;
        }
    }

    /**
     * Throws IllegalStateException when the stored name is null, empty or differs from the
     * expected enum name, e.g. expected OPENAI but stored OLLAMA; the match is exact, so case must
     * agree.
     */
    protected void validateLLMFramework(AiFramework aiFramework, String framework) {
        if (StringUtils.isEmpty(framework) || !aiFramework.name().equals(framework)) {
            throw new IllegalStateException(LLM_PROVIDER_NOT_EQUALS_TO_THE_AVAILABLE_FRAMEWORK + framework);
        }
    }

}
