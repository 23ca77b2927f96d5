/*
 * Scans uploaded files by posting their bytes to an HTTP scanner and reading a JSON verdict. The
 * File variant does the round trip and refuses the file on any failure. The MultipartFile variant
 * spills the part into a temporary file, scans that, and turns a refusal into a bad request. One
 * HttpClient and one ObjectMapper serve every call of this singleton.
 */
package com.calvitra.security;

import com.calvitra.docupload.FileUploadException;
import com.calvitra.utils.FileSystemUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends uploaded files to the virus scanner (setting virusscan.url): POST of the file's bytes,
 * answered with {"infected": bool, "signature": name}. An infected file is deleted and refused; a
 * scanner that cannot be reached refuses the file too.
 */
@Slf4j
@Service
public class VirusScanService {

    /**
     * Connecting may take ten seconds; each request also gets its own two-minute limit below.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper mapper = new ObjectMapper();
    private final String url;

    public VirusScanService(@Value("${virusscan.url}") final String url) {
        this.url = url;
    }

    public void scan(final File file) throws FileUploadException {
        final JsonNode verdict;
        try {
            // The body is streamed from the file on disk, so a large upload is not loaded into
            // memory first.
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2))
                    .header("Content-Type", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofFile(file.toPath())).build(), HttpResponse.BodyHandlers.ofString());
            // A status other than 200 is thrown here only to be caught below, so it reaches the
            // caller as the same "could not be completed" FileUploadException.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("scanner answered " + response.statusCode());
            }
            verdict = mapper.readTree(response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FileUploadException("Virus scan could not be completed.", e);
        } catch (Exception e) {
            log.error("Virus scan failed for {}", file, e);
            throw new FileUploadException("Virus scan could not be completed.", e);
        }
        // asBoolean(true) makes a missing infected field count as infected, so an answer without
        // that field never lets the file through.
        if (verdict.path("infected").asBoolean(true)) {
            log.warn("Virus scan found {} in an uploaded file", verdict.path("signature").asText());
            FileSystemUtils.delete(file);
            // The signature falls back to "unknown" when the scanner named none.
            throw new FileUploadException("The document failed the virus scan (" + verdict.path("signature").asText("unknown") + ").");
        }
    }

    /**
     * Scans an uploaded part through a temporary copy, which is removed afterwards; a refused part
     * is a bad request (GenericBadRequestException).
     */
    public void scan(final org.springframework.web.multipart.MultipartFile file) throws java.io.IOException {
        final File copy = java.nio.file.Files.createTempFile("virusscan-", ".upload").toFile();
        try {
            // Copied, not transferred: transferTo moves the part's file, and callers read the part afterwards.
            try (java.io.InputStream in = file.getInputStream()) {
                java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            scan(copy);
        } catch (FileUploadException e) {
            throw new com.calvitra.exception.GenericBadRequestException(e.getMessage());
        } finally {
            // The temporary copy is removed whether the scan passed, refused the file or the copy
            // itself threw.
            FileSystemUtils.delete(copy);
        }
    }
}
