/*
 * Sends one blocking JSON request per scan and maps the reply into ScanResult. The HTTP client and
 * ObjectMapper are created once per service instance and reused, with a 10-second connect timeout
 * and a 2-minute limit per request. A non-200 status, an IO error, a timeout or an interruption
 * each becomes VtApiException.
 */
package com.calvitra.vtapi.service;

import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Client of the document scan service (setting vt.api.url): POST {url}/scan with the .docx
 * (base64), its name and the scan options as JSON, answered with a ScanResult.
 */
@Service
public class VtApiService {

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A private default ObjectMapper rather than a Spring-configured one, so a reply field that
     * ScanResult lacks makes the read fail.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final String url;

    public VtApiService(@Value("${vt.api.url}") final String url) {
        this.url = url;
    }

    public ScanResult scanDocument(final byte[] docx, final String documentName, final ScanOptions options) throws VtApiException {
        // Insertion order fixes the JSON key order. The file is sent as base64, about four
        // characters for every three bytes, so a 3 MB file becomes a 4 MB string.
        final Map<String, Object> request = new LinkedHashMap<>();
        request.put("documentName", documentName);
        request.put("document", Base64.getEncoder().encodeToString(docx));
        request.put("longSentenceCutoff", options.longSentenceCutoff());
        request.put("veryLongSentenceCutoff", options.veryLongSentenceCutoff());
        request.put("whitelist", options.whitelist());
        // watchwordsJson is a String, so it is sent as a quoted JSON string, not as a nested
        // object.
        request.put("watchwords", options.watchwordsJson());
        try {
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url + "/scan")).timeout(Duration.ofMinutes(2))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(request))).build(), HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success; any other status, even another 2xx, fails with the reply
            // body in the message.
            if (response.statusCode() != 200) {
                throw new VtApiException("Document scan answered " + response.statusCode() + ": " + response.body());
            }
            return mapper.readValue(response.body(), ScanResult.class);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up the stack still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new VtApiException("Document scan interrupted", e);
        } catch (java.io.IOException e) {
            throw new VtApiException("Document scan failed: " + e.getMessage(), e);
        }
    }
}
